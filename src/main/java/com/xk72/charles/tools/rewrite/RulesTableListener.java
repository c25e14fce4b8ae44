package com.xk72.charles.tools.rewrite;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/** A double click on a rule (outside its active box) opens the rule editor. */
final class RulesTableListener extends MouseAdapter {
    private final RewriteSetPanel panel;

    RulesTableListener(RewriteSetPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JTable table = (JTable) e.getSource();
        int row = table.rowAtPoint(e.getPoint());
        // Column 0 is left out so double clicks on the active box do not open the editor; row is
        // -1 below the last row.
        if (e.getClickCount() == 2 && row >= 0 && table.columnAtPoint(e.getPoint()) != 0) {
            // Turned into a model index so a sorted table opens the rule that was clicked.
            int index = table.convertRowIndexToModel(row);
            panel.openRuleDialog(panel.rulesTableModel.getRuleAt(index), index);
        }
    }
}
