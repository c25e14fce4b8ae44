package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Opens the node popup on a navigator, first selecting the row under the pointer if needed. */
final class PopupMouseAdapter extends MouseAdapter {
    private final AbstractSessionFrame frame;

    PopupMouseAdapter(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public void mousePressed(MouseEvent e) {
        maybePopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybePopup(e);
    }

    @SuppressWarnings("unchecked")
    private void maybePopup(MouseEvent e) {
        // Both press and release are checked because platforms differ on which one is the popup
        // trigger.
        if (!e.isPopupTrigger()) {
            return;
        }
        JComponent component = (JComponent) e.getSource();
        Point p = e.getPoint();
        if (component instanceof JTree) {
            JTree tree = (JTree) component;
            TreePath path = tree.getPathForLocation(p.x, p.y);
            // Clicking outside the selection selects that row alone. Clicking inside it keeps the
            // selection, so the popup covers every selected node.
            if (path != null && !tree.isPathSelected(path)) {
                tree.setSelectionPath(path);
            }
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            int row = table.rowAtPoint(p);
            if (row >= 0 && !table.isRowSelected(row)) {
                table.setRowSelectionInterval(row, row);
            }
        }
        // A component that is not a navigator gets no popup.
        NavigatorContext<ModelNode> navigator = (NavigatorContext<ModelNode>) NavigatorContext.forComponent(component);
        ModelNode[] nodes = navigator != null ? navigator.getSelection() : null;
        // The event is consumed only if the frame actually showed a popup.
        if (nodes != null && frame.showPopup(nodes, navigator, e)) {
            e.consume();
        }
    }
}
