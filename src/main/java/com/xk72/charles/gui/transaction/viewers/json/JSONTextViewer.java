package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.SyntaxTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JSONUtils;

/**
 * A JSON body as indented text; text that is not valid JSON is shown as it is.
 */
public class JSONTextViewer extends SyntaxTextViewer {

    public JSONTextViewer() {
        super("text/javascript");
    }

    @Override
    public String getTitle() {
        return "JSON 文本";
    }

    @Override
    public int getPosition() {
        return 11;
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.JSON;
    }

    static boolean isJson(Transaction transaction, int type) {
        // JSONTreeViewer uses the same test, so both JSON viewers are offered for the same bodies.
        return HeaderFormatter.isSupportedBaseType(ViewerUtils.getContentType(transaction, type));
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return isJson(transaction, type) && hasBody(transaction, type);
    }

    @Override
    protected String format(String text) {
        // The output is the layout JSONUtils.format produces, not the body's own spacing.
        return JSONUtils.format(JSONUtils.parse(text));
    }
}
