package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Delete Preset: removes the selected custom preset; the values stay in the form as custom. */
final class ThrottleSettingsPanel$ThrottleConfigurationPanel$4 implements ActionListener {
    private final ThrottleConfigurationForm form;
    private final ThrottleSettingsPanel panel;

    ThrottleSettingsPanel$ThrottleConfigurationPanel$4(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object selected = form.presetComboBox.getSelectedItem();
        if (selected instanceof ThrottlingConfiguration$ThrottlePreset && !(selected instanceof ThrottlingConfiguration$PermanentThrottlePreset)) {
            panel.customPresets.remove(selected);
            panel.refreshPresets(null);
            form.syncPresetSelection();
            panel.syncDeletePresetState();
        }
    }
}
