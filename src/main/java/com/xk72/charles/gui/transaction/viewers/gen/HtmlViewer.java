package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.SyntaxTextViewer;
import com.xk72.charles.model.Transaction;

/**
 * A HTML body as highlighted text.
 */
public class HtmlViewer extends SyntaxTextViewer {

    public HtmlViewer() {
        // The xhtml style is used for text/html bodies too.
        super("text/xhtml");
    }

    @Override
    public String getTitle() {
        return "HTML";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.HTML;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // Both HTML MIME types are accepted, and a body is required.
        return isMimeType(transaction, type, "text/html", "application/xhtml+xml") && hasBody(transaction, type);
    }
}
