package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.List;

/**
 * The request of a transaction shown with viewers or edited with editors.
 */
public class RequestEditorPanel extends TransactionPanel implements TransactionEditor {

    public RequestEditorPanel(List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers, boolean editable) {
        this(viewers, bodyViewers, null, editable);
    }

    public RequestEditorPanel(List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers,
                              TransactionViewer defaultViewer, boolean editable) {
        // Passes type 1 to the superclass; subclasses pass their own type through the protected
        // constructor.
        this(1, viewers, bodyViewers, defaultViewer, editable);
    }

    protected RequestEditorPanel(int type, List<? extends TransactionViewer> viewers, List<? extends TransactionViewer> bodyViewers,
                                 TransactionViewer defaultViewer, boolean editable) {
        super(type, viewers, bodyViewers, defaultViewer, editable);
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // Only the first node counts. Null, an empty array or a node that is not a Transaction
        // clears the view.
        show(nodes != null && nodes.length > 0 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null);
    }

    @Override
    public boolean isInputValid() {
        // Read-only panels always pass. Editable ones are checked with commitChanges(false);
        // applyChanges below uses true.
        return !editable || commitChanges(false);
    }

    @Override
    public void applyChanges() {
        if (editable) {
            // Does nothing on a read-only panel.
            commitChanges(true);
        }
    }
}
