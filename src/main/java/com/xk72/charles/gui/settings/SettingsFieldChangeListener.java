package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TextChangeListener;

import javax.swing.SwingUtilities;

/** Typing in a field selects the preset that now matches, or none for custom values. */
final class SettingsFieldChangeListener extends TextChangeListener {
    private final ThrottleConfigurationForm form;
    private final ThrottleSettingsPanel panel;

    SettingsFieldChangeListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void textChanged(String text) {
        // Skips changes made while code fills the form, which would otherwise loop back into
        // preset selection.
        if (!form.updating) {
            // after the edit: the combo box may not change while a field's document is notifying
            SwingUtilities.invokeLater(() -> {
                form.syncPresetSelection();
                panel.syncDeletePresetState();
            });
        }
    }
}
