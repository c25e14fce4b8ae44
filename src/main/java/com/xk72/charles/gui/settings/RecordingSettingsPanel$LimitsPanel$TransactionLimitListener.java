package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The transaction count can be typed only while the limit is on. */
final class RecordingSettingsPanel$LimitsPanel$TransactionLimitListener implements ItemListener {
    private final RecordingSettingsPanel$LimitsPanel panel;

    RecordingSettingsPanel$LimitsPanel$TransactionLimitListener(RecordingSettingsPanel$LimitsPanel panel, RecordingSettingsPanel owner) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Follows the box on every change, so the field and the box always agree after a toggle.
        panel.fMaxTransactions.setEnabled(panel.cbLimit.isSelected());
    }
}
