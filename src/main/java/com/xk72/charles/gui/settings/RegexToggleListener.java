package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Turning regular expressions on or off checks the value again. */
final class RegexToggleListener implements ItemListener {
    private final HighlightSettingsPanel$ConditionPanel panel;

    RegexToggleListener(HighlightSettingsPanel$ConditionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // A value that is valid as plain text may not parse as a pattern, so it is checked again
        // on every toggle.
        panel.validateRegex();
    }
}
