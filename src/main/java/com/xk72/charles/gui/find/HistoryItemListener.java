package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Picking a history entry restores its options. */
final class HistoryItemListener implements ItemListener {
    private final AdvancedFindDialog dialog;

    HistoryItemListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        // Ignores deselect events and plain typed strings.
        if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof HistoryItem) {
            dialog.restore(((HistoryItem) e.getItem()).getOptions());
        }
    }
}
