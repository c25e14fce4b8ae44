package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.editors.TextBodyEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import org.json.JSONException;
import org.json.JSONTokener;

/** Edits a JSON body as text; text that is not JSON is refused unless forced. */
public final class JSONBodyEditor extends TextBodyEditor {
    @Override
    public String getTitle() {
        return "JSON 文本";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.JSON;
    }

    @Override
    protected boolean accepts(Transaction transaction, int type) {
        String contentType = ViewerUtils.getContentType(transaction, type);
        return contentType != null && (contentType.contains("json") || contentType.contains("javascript"));
    }

    @Override
    protected String check(String text) {
        try {
            JSONTokener tokener = new JSONTokener(text);
            tokener.nextValue();
            return tokener.nextClean() == 0 ? null : "JSON 之后还有多余的内容.";
        } catch (JSONException e) {
            return "JSON 无效: " + e.getMessage();
        }
    }
}
