package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TextChangeListener;

/** Checks the condition's value as a pattern while it is typed. */
final class ValueDocumentListener extends TextChangeListener {
    private final HighlightSettingsPanel$ConditionPanel panel;

    ValueDocumentListener(HighlightSettingsPanel$ConditionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void textChanged(String text) {
        // Checked on every keystroke, so an invalid pattern shows before saving.
        panel.validateRegex();
    }
}
