package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * Throttle settings: whether throttling is on, the conditions applied, and the user's own presets
 * beside the built-in ones. Saving applies them to the running proxy.
 */
public class ThrottleSettingsPanel extends AbstractImportExportSettingsPanel<ThrottlingConfiguration> {
    private final JCheckBox enableThrottling = new JCheckBox("启用节流阀");
    private final ThrottleConfigurationForm form;
    /** The user's presets as edited here; written to the configuration on save. */
    final List<ThrottlingConfiguration$ThrottlePreset> customPresets = new ArrayList<>();

    public ThrottleSettingsPanel() {
        super("节流设置");
        setHelp("节流阀模拟较慢的网络连接: 带宽, 利用率, 往返延迟, MTU, 可靠性和稳定性. 可以将当前值保存为预设.");
        form = new ThrottleConfigurationForm(this);
        enableThrottling.addItemListener(e -> {
            // The button states are recomputed too, since they depend on whether the form is
            // enabled.
            form.getPanel().setEnabled(enableThrottling.isSelected());
            form.updateButtonStates();
        });
        add(enableThrottling);
        add(form.getPanel(), "gapleft i");
    }

    @Override
    protected void init() {
        // The box shows the proxy's running state, not the stored one.
        enableThrottling.setSelected(ctx.getProxyManager().isThrottling());
        form.getPanel().setEnabled(enableThrottling.isSelected());
        // super.init comes last, so loading the section sees the box already set.
        super.init();
    }

    @Override
    protected ThrottlingConfiguration getConfiguration() {
        return ctx.getConfiguration().getThrottlingConfiguration();
    }

    @Override
    protected ThrottlingConfiguration newConfiguration() {
        return new ThrottlingConfiguration();
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Builds only to check: a bad value throws here, before any page saves.
        form.buildSetting();
        return true;
    }

    @Override
    protected void getPanelConfiguration(ThrottlingConfiguration config) {
        try {
            config.setSetting(form.buildSetting());
        } catch (SettingsException e) {
            // preSave has refused such values already
            throw new IllegalStateException(e.getMessage(), e);
        }
        // A copy, so later edits here do not change the saved list.
        config.setPresets(new ArrayList<>(customPresets));
    }

    @Override
    protected void setPanelConfiguration(ThrottlingConfiguration config) {
        // Replaces the custom presets rather than merging with them.
        customPresets.clear();
        customPresets.addAll(config.getPresets());
        // Presets are listed before showSettings, so a matching preset can be selected.
        refreshPresets(null);
        form.showSettings(config.getSetting());
        syncDeletePresetState();
    }

    @Override
    protected void configurationUpdated() {
        // setThrottling also hands the new conditions to the running servers
        ctx.getProxyManager().setThrottling(enableThrottling.isSelected());
    }

    boolean isPresetNameInUse(String name) {
        for (ThrottlingConfiguration$ThrottlePreset preset : allPresets()) {
            // Case is ignored, so "Fast" and "fast" count as one name, built-in names included.
            if (preset.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Lists the built-in and custom presets again and selects the given one (null: custom values). */
    void refreshPresets(ThrottlingConfiguration$ThrottlePreset selected) {
        // The old flag is restored afterwards, so nested calls keep it set. The field listener
        // ignores the combo changes made meanwhile.
        boolean updating = form.updating;
        form.updating = true;
        try {
            form.populatePresets();
            for (ThrottlingConfiguration$ThrottlePreset preset : customPresets) {
                form.addPreset(preset);
            }
            // Null leaves no preset selected.
            form.presetComboBox.setSelectedItem(selected);
        } finally {
            form.updating = updating;
        }
    }

    void syncDeletePresetState() {
        form.updateButtonStates();
    }

    private List<ThrottlingConfiguration$ThrottlePreset> allPresets() {
        // Built-in presets come first, so a match prefers them over custom ones.
        List<ThrottlingConfiguration$ThrottlePreset> all = new ArrayList<>(List.<ThrottlingConfiguration$ThrottlePreset>of(ThrottlingConfiguration.PRESETS));
        all.addAll(customPresets);
        return all;
    }

    /** A bandwidth as typed: without ".0" for whole numbers. */
    static String access$800(ThrottleSettingsPanel panel, double value) {
        // 3.0 gives "3" and 2.5 gives "2.5". At 1e15 and above, and for NaN or infinity,
        // String.valueOf(double) is used, since the long cast would distort them.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** The preset (built-in first) with exactly these conditions, or null. */
    static ThrottlingConfiguration$ThrottlePreset access$900(ThrottleSettingsPanel panel, ThrottlingConfiguration$ThrottleSetting s) {
        for (ThrottlingConfiguration$ThrottlePreset p : panel.allPresets()) {
            // Every field is compared exactly with ==, so one differing value means custom values.
            if (p.getBandwidthDown() == s.getBandwidthDown() && p.getBandwidthUp() == s.getBandwidthUp()
                    && p.getUtilisationDown() == s.getUtilisationDown() && p.getUtilisationUp() == s.getUtilisationUp()
                    && p.getLatency() == s.getLatency() && p.getMtu() == s.getMtu() && p.getReliability() == s.getReliability()
                    && p.getStability() == s.getStability() && p.getLowQuality() == s.getLowQuality()
                    && p.getHighQuality() == s.getHighQuality()) {
                return p;
            }
        }
        return null;
    }

    /** Delete Preset: removes the selected custom preset; the values stay in the form as custom. */
    static final class DeletePresetListener implements ActionListener {
        private final ThrottleConfigurationForm form;
        private final ThrottleSettingsPanel panel;

        DeletePresetListener(ThrottleConfigurationForm form, ThrottleSettingsPanel panel) {
            this.form = form;
            this.panel = panel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object selected = form.presetComboBox.getSelectedItem();
            // Permanent (built-in) presets and a non-preset selection are left alone; only user
            // presets are removed.
            if (selected instanceof ThrottlingConfiguration$ThrottlePreset && !(selected instanceof ThrottlingConfiguration$PermanentThrottlePreset)) {
                panel.customPresets.remove(selected);
                // The list is rebuilt with nothing selected. syncPresetSelection may then pick a
                // remaining preset that matches the form's values.
                panel.refreshPresets(null);
                form.syncPresetSelection();
                panel.syncDeletePresetState();
            }
        }
    }
}
