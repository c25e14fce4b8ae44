/*
 * Startup options page: three checkboxes mirror the new-session, throttling and check-updates
 * flags of StartupConfiguration. The checkboxes are filled from the live configuration when the
 * panel is constructed. save writes them back into that same live object, and export writes them
 * into a fresh one. An import only sets the checkboxes and takes effect on the next save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.StartupConfiguration;

import javax.swing.JCheckBox;

public class StartupSettingsPanel extends SettingsPanel implements ImportExportPanel<StartupConfiguration> {
    private final JCheckBox bNewSession;
    private final JCheckBox bThrottling;
    private final JCheckBox bCheckUpdates;

    public StartupSettingsPanel() {
        super("启动");

        bNewSession = new JCheckBox("打开新会话");
        bThrottling = new JCheckBox("开始节流阀");
        bCheckUpdates = new JCheckBox("检查更新");

        // The checkboxes are set in the constructor, as init is not overridden, so they show the
        // configuration as it was when the panel was created.
        setImportedConfiguration(ctx.getConfiguration().getStartupConfiguration());

        add(bNewSession);
        add(bThrottling);
        add(bCheckUpdates);
    }

    public static void main(String[] args) {
        new StartupSettingsPanel().test();
    }

    @Override
    public StartupConfiguration getExportConfiguration() {
        StartupConfiguration config = new StartupConfiguration();
        // Shares writeToConfiguration with save, so export and save always write the same three
        // fields.
        writeToConfiguration(config);
        return config;
    }

    @Override
    public void setImportedConfiguration(StartupConfiguration config) {
        bNewSession.setSelected(config.isNewSession());
        bThrottling.setSelected(config.isThrottling());
        bCheckUpdates.setSelected(config.isCheckUpdates());
    }

    @Override
    public boolean save() {
        // Updates the shared StartupConfiguration in place; writing it to disk is left to
        // SettingsDialog's saveConfig step.
        StartupConfiguration startupConfig = ctx.getConfiguration().getStartupConfiguration();
        writeToConfiguration(startupConfig);
        return true;
    }

    private void writeToConfiguration(StartupConfiguration config) {
        config.setNewSession(bNewSession.isSelected());
        config.setThrottling(bThrottling.isSelected());
        config.setCheckUpdates(bCheckUpdates.isSelected());
    }
}
