package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.RequestEditorPanel;
import com.xk72.charles.gui.transaction.ResponseEditorPanel;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.model.EditableTransaction;

/**
 * A transaction being composed: the request is edited with the editors, the response viewed.
 */
public class EditableTransactionViewPanel extends TransactionViewPanel {

    public EditableTransactionViewPanel(SelectionListener selectionListener) {
        super(selectionListener, new RequestEditorPanel(TransactionViewerFactory.createRequestEditors(true), TransactionViewerFactory.createRequestBodyEditors(), true),
                new ResponseEditorPanel(TransactionViewerFactory.createResponseViewers(), TransactionViewerFactory.createResponseBodyViewers(), false));
    }

    public void show(EditableTransaction transaction) {
        super.show(transaction);
    }

    /** Writes the edits back into the transaction; false while an edit is not valid. */
    @Override
    public boolean canClose() {
        return ((RequestEditorPanel) requestPanel).isInputValid();
    }
}
