package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/** A double click on a message shows its place in the response body. */
final class ValidatorMessageMouseListener extends MouseAdapter {
    private final ValidatorMessageViewer viewer;
    private final SelectionListener selectionListener;

    ValidatorMessageMouseListener(ValidatorMessageViewer viewer, SelectionListener selectionListener) {
        this.viewer = viewer;
        this.selectionListener = selectionListener;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Works only inside a session frame, since it selects the message's place through that
        // frame.
        if (e.getClickCount() != 2 || !(selectionListener instanceof AbstractSessionFrame)) {
            return;
        }
        int row = viewer.getTreeTable().rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 below the last row, which leaves no node.
        TreePath path = row < 0 ? null : viewer.getTreeTable().getTree().getPathForRow(row);
        Object node = path == null ? null : path.getLastPathComponent();
        AbstractSessionFrame frame = (AbstractSessionFrame) selectionListener;
        // The transaction comes from the frame's current selection, not from the clicked tree row.
        ModelNode selected = frame.getSelectedModelNode();
        if (node instanceof DefaultTreeTableNode && ((DefaultTreeTableNode) node).getValue() instanceof ValidatorMessage
                && selected instanceof ValidatorTransaction) {
            // Selects the place hitForMessage gives for this message in the selected transaction.
            frame.select(ValidatorMessageViewer.hitForMessage((ValidatorTransaction) selected, (ValidatorMessage) ((DefaultTreeTableNode) node).getValue()));
        }
    }
}
