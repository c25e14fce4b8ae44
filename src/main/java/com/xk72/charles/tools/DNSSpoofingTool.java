package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** DNS Spoofing: requests to the listed host names go to the given addresses. */
public class DNSSpoofingTool extends AbstractFilterTool {

    public DNSSpoofingTool() {
        super("DNS欺骗");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return DNSSpoofingTool$DNSSpoofingConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        // The filter is given the tool itself rather than just its name.
        return new DnsSpoofingFilter(this);
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel is built on every call.
        return new DNSSpoofingTool$MySettingsPanel(this, getName());
    }
}
