package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/** View as a type that needs no options: choosing it sets the type, choosing it again clears it. */
final class SimpleViewAsTypeAction extends ViewAsTypeAction {
    private final TransactionSource source;
    private final int mode;
    private final TransactionViewer$ViewerContentType type;

    /**
     * The menu text is the type's display name.
     */
    SimpleViewAsTypeAction(TransactionSource source, int mode, TransactionViewer$ViewerContentType type) {
        super(source, mode, type);
        putValue(Action.NAME, type.getDisplayName());
        this.source = source;
        this.mode = mode;
        this.type = type;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Transaction transaction = source.getTransaction();
        if (transaction != null) {
            // If the type is already selected for this transaction, the stored config is cleared
            // with null. Otherwise a config with only the type and no options is stored. With no
            // transaction, nothing happens.
            saveConfig(transaction, ViewAsTypeMenu.isTypeSelected(source, mode, type) ? null
                    : new TransactionViewerContentTypeManager$ViewerContentTypeConfig(type, null, false, null));
        }
    }
}
