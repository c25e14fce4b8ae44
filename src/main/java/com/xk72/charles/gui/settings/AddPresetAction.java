/*
 * Turns the throttle form's current values into a new custom preset. It first copies the form into
 * a fresh preset, then asks the user for a name, adds the preset to the settings panel's custom
 * list, and refreshes the preset list, the form's selection and the delete button.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.util.StringUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class AddPresetAction extends AbstractAction {
    final ThrottleSettingsPanel panel;
    final ThrottleConfigurationForm form;

    AddPresetAction(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
        this.form = form;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ThrottlingConfiguration$ThrottlePreset preset = new ThrottlingConfiguration$ThrottlePreset();
        // Invalid form input stops the action before any prompt. A SettingsException is shown as
        // an error, prefixed with its field if there is one, and a bad number only beeps.
        try {
            form.collectSettings(preset);
        } catch (SettingsException ex) {
            String field = ex.getField();
            form.settingsPanel.ctx.error(form.settingsPanel.getTitle() + " Error", ((field != null ? field + ": " : "") + ex.getMessage()));
            return;
        } catch (NumberFormatException ex) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        String presetName = null;
        // Prompts again until the user cancels (null) or gives a name that is not blank and is
        // free once trimmed. For example, " Fast " collides with an existing "Fast".
        while (true) {
            presetName = JOptionPane.showInputDialog(form.addPresetButton, "预设名称", "新节流阀预设", JOptionPane.QUESTION_MESSAGE);
            if (presetName == null) {
                break;
            } else if (StringUtils.isBlank(presetName)) {
                form.settingsPanel.ctx.info("您必须提供非空的预设名称.");
            } else if (form.settingsPanel.isPresetNameInUse(presetName.trim())) {
                form.settingsPanel.ctx.info("必须提供唯一的预设名称, '" + presetName.trim() + "' 已经被使用.");
            } else {
                break;
            }
        }

        // Null here means the user cancelled, so nothing is added. Otherwise the trimmed name is
        // stored, and the list is refreshed with the new preset selected before the form and
        // delete state are synced to it.
        if (presetName != null) {
            preset.setName(presetName.trim());
            form.settingsPanel.customPresets.add(preset);
            form.settingsPanel.refreshPresets(preset);
            form.syncPresetSelection();
            form.settingsPanel.syncDeletePresetState();
        }
    }
}
