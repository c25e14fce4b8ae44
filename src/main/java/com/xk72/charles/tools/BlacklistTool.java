package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Block List: requests to the listed locations are refused. */
public class BlacklistTool extends AbstractLocationSelectingTool {

    public BlacklistTool() {
        super("阻止列表");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return BlacklistTool$BlacklistConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        // The filter is given this tool, from which it reads the configuration.
        return new BlacklistFilter(this, (byte) 0);
    }

    @Override
    public KeyStroke getAccelerator() {
        // Menu shortcut key plus Alt plus B.
        return KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel on each call.
        return new BlacklistTool$MySettingsPanel(this, getName());
    }
}
