package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.JTreeTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Double-click on a row with children opens or closes it.
 */
final class GeneralTabMouseListener extends MouseAdapter {
    private final GeneralTableTab tab;

    GeneralTabMouseListener(GeneralTableTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || !(e.getSource() instanceof JTreeTable)) {
            return;
        }
        JTreeTable table = (JTreeTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 below the last row, and such clicks do nothing.
        TreePath path = row < 0 ? null : table.getTree().getPathForRow(row);
        if (path != null) {
            // Toggles the clicked row. A leaf row has nothing to open, so nothing changes.
            if (table.getTree().isExpanded(path)) {
                table.getTree().collapsePath(path);
            } else {
                table.getTree().expandPath(path);
            }
        }
    }
}
