package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The path field is editable only with the path scope. */
final class ScopeItemListener implements ItemListener {
    private final AdvancedFindDialog dialog;

    ScopeItemListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        // Runs for each scope change, selected or deselected.
        dialog.path.setEnabled(dialog.scopePath.isSelected());
    }
}
