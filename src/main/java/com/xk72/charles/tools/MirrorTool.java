package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/** Mirror: saves the responses of the chosen locations under the save path, by host and path. */
public class MirrorTool extends AbstractLocationSelectingTool {
    /**
     * Package-visible, for use by other classes in this package.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.MirrorTool");

    public MirrorTool() {
        super("镜像");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MirrorTool$MirrorConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MirrorFilter(this, (byte) 0);
    }

    @Override
    public KeyStroke getAccelerator() {
        // The menu shortcut key plus Alt plus I.
        return KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MirrorTool$MySettingsPanel(this, getName());
    }
}
