package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Allow List: only requests to the listed locations pass. */
public class WhitelistTool extends AbstractLocationSelectingTool {

    public WhitelistTool() {
        // The name is also the key of this tool's settings in the tool configuration.
        super("允许列表");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return WhitelistTool$WhitelistConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new WhitelistFilter(this, (byte) 0);
    }

    @Override
    public KeyStroke getAccelerator() {
        // The platform's menu shortcut key (Ctrl or Cmd) plus Alt plus W.
        return KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel on each call.
        return new WhitelistTool$MySettingsPanel(this, getName());
    }
}
