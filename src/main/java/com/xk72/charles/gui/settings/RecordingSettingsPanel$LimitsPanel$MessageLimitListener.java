package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The WebSocket message count can be typed only while that limit is on. */
final class RecordingSettingsPanel$LimitsPanel$MessageLimitListener implements ItemListener {
    private final RecordingSettingsPanel$LimitsPanel panel;

    RecordingSettingsPanel$LimitsPanel$MessageLimitListener(RecordingSettingsPanel$LimitsPanel panel, RecordingSettingsPanel owner) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Follows the box on every change, so the field and the box always agree after a toggle.
        panel.fMaxMessages.setEnabled(panel.cbLimitMessages.isSelected());
    }
}
