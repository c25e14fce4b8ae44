package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Told when a rule dialog is saved: the rule's row shows its new values (a new rule is added). */
final class RuleDialogListener implements ChangeListener {
    private final RewriteSetPanel panel;
    private final int index;
    private final RewriteRule rule;

    RuleDialogListener(RewriteSetPanel panel, int index, RewriteRule rule) {
        this.panel = panel;
        this.index = index;
        this.rule = rule;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // An index outside the rows (for a new rule, for example -1) adds the rule; otherwise the
        // edited rule's row is redrawn in place.
        if (index < 0 || index >= panel.rulesTableModel.getRowCount()) {
            panel.rulesTableModel.addRow(rule);
        } else {
            panel.rulesTableModel.fireTableRowsUpdated(index, index);
        }
    }
}
