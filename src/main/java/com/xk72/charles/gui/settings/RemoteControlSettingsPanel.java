package com.xk72.charles.gui.settings;

import com.xk72.charles.RemoteControlPage;
import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.gui.lib.FormUtils;

import javax.swing.JCheckBox;

/** Turns the control page, served by the proxy on its control host, on or off. */
public class RemoteControlSettingsPanel extends AbstractImportExportSettingsPanel<RemoteControlConfiguration> {
    private final JCheckBox bEnabled = new JCheckBox("启用远程控制");

    public RemoteControlSettingsPanel() {
        super("远程控制");
        // Both texts build the address from CONTROL_HOST, so they change with that constant.
        setHelp("通过本代理浏览 http://" + RemoteControlPage.CONTROL_HOST + "/ 即可开关记录, 节流和断点, 清除或下载会话.");
        add(bEnabled);
        add(FormUtils.createHelpText("在使用本代理的浏览器中打开 http://" + RemoteControlPage.CONTROL_HOST + "/"));
    }

    @Override
    protected RemoteControlConfiguration getConfiguration() {
        // The live section, read when the page loads.
        return ctx.getConfiguration().getRemoteControlConfiguration();
    }

    @Override
    protected RemoteControlConfiguration newConfiguration() {
        // A fresh section with default values, separate from the live one.
        return new RemoteControlConfiguration();
    }

    @Override
    protected void getPanelConfiguration(RemoteControlConfiguration configuration) {
        configuration.setEnabled(bEnabled.isSelected());
    }

    @Override
    protected void setPanelConfiguration(RemoteControlConfiguration configuration) {
        bEnabled.setSelected(configuration.isEnabled());
    }
}
