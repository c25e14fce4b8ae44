package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.SyntaxTextViewer;
import com.xk72.charles.model.Transaction;

/**
 * A CSS body as highlighted text.
 */
public class CssViewer extends SyntaxTextViewer {

    public CssViewer() {
        // The style the highlighter uses for the text.
        super("text/css");
    }

    @Override
    public String getTitle() {
        return "CSS";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.CSS;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // Only text/css with a body is offered.
        return isMimeType(transaction, type, "text/css") && hasBody(transaction, type);
    }
}
