package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.SyntaxTextViewer;
import com.xk72.charles.model.Transaction;

/**
 * A JavaScript body as highlighted text.
 */
public class JavaScriptViewer extends SyntaxTextViewer {

    public JavaScriptViewer() {
        super("text/javascript");
    }

    @Override
    public String getTitle() {
        return "JavaScript";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.JAVASCRIPT;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // All five script MIME names are accepted, and a body is required.
        return isMimeType(transaction, type, "application/javascript", "text/javascript", "application/x-javascript", "text/ecmascript", "application/ecmascript") && hasBody(transaction, type);
    }
}
