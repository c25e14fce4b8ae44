package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Choosing a preset fills the form with its conditions. */
final class PresetSelectionListener implements ItemListener {
    private final ThrottleConfigurationForm form;
    private final ThrottleSettingsPanel panel;

    PresetSelectionListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Deselections, changes made while the form updates itself and items that are not settings
        // leave the form alone.
        if (e.getStateChange() == ItemEvent.SELECTED && !form.updating && e.getItem() instanceof ThrottlingConfiguration$ThrottleSetting) {
            form.showSettings((ThrottlingConfiguration$ThrottleSetting) e.getItem());
        }
        // Runs for every event, deselections included.
        panel.syncDeletePresetState();
    }
}
