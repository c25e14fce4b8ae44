package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTablePanel;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Shows the editor of the selected set on the right (nothing when none or several are selected). */
final class SetSelectionListener implements ListSelectionListener {
    private final RewriteTool$MySettingsPanel panel;
    private final EditableTablePanel<?> table;

    SetSelectionListener(RewriteTool$MySettingsPanel panel, RewriteTool tool, EditableTablePanel<?> table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Waits for the final selection so the editor is not rebuilt for every step of a drag.
        if (e.getValueIsAdjusting()) {
            return;
        }
        int[] rows = table.getTable().getSelectedRows();
        if (rows.length == 1) {
            // The view row is turned into a model index, so sorting does not show the wrong set.
            RewriteSet set = panel.setsTableModel.getSetAt(table.getTable().convertRowIndexToModel(rows[0]));
            panel.showRightPanel(new RewriteSetPanel(set));
        } else {
            // An empty panel clears the editor when no set or several sets are selected.
            panel.showRightPanel(new JPanel());
        }
    }
}
