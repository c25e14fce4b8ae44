package com.xk72.charles.gui.settings;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A settings dialog opened from another settings page (e.g. one rewrite rule): its OK writes only
 * into the page's object; the preferences are saved by the dialog that opened it.
 */
public class SettingsDialog$SubSettingsDialog extends SettingsDialog {
    public SettingsDialog$SubSettingsDialog(Component parent, String title, SettingsPanel panel) {
        // Owned by the parent's frame, so it stays in front of it.
        super(JOptionPane.getFrameForComponent(parent), title, panel);
        // Nothing is saved here; the opening dialog saves everything.
        setSaveConfig(false);
    }
}
