/*
 * Handles mouse input on the results tree. A double-click on a hit opens it through the dialog's
 * viewer. A popup trigger shows a context menu with a view item for hits and a remove item. The
 * trigger is checked on both press and release because platforms differ in which event carries it.
 */
package com.xk72.charles.gui.find;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

final class ResultsMouseListener extends MouseAdapter {

    /**
     * While true, double-clicks open nothing.
     */
    boolean ignoreClicks = false;
    final AdvancedFindDialog dialog;

    ResultsMouseListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public final void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        // Double-clicks on nodes that are not hits, such as group nodes, are ignored.
        if (e.getClickCount() == 2 && !ignoreClicks) {
            TreePath path = dialog.tree.getClosestPathForLocation(e.getX(), e.getY());
            if (path != null && (path.getLastPathComponent() instanceof ModelNodeHit)) {
                dialog.showRelatedViewer((ModelNodeHit) path.getLastPathComponent());
            }
        }
    }

    private void showPopup(MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        TreePath path;
        if ((path = dialog.tree.getClosestPathForLocation(e.getX(), e.getY())) != null) {
            // The row under the pointer is selected only if it is not already selected, so an
            // existing multi-selection survives for the remove action.
            if (!dialog.tree.isPathSelected(path)) {
                dialog.tree.setSelectionPath(path);
            }
            if (path.getLastPathComponent() instanceof ModelNodeHit) {
                popup.add(new ViewHitItem(this, "查看", path));
            }
        }
        // The remove item is added even when no row is under the pointer.
        popup.add(new AdvancedFindDialog.RemoveResultsAction(this, "移除"));
        popup.addPopupMenuListener(new PopupMenuReset(this));
        popup.show((Component) e.getSource(), e.getX(), e.getY());
    }

    private void setIgnoreClicks(boolean value) {
        ignoreClicks = value;
    }
}
