package com.xk72.charles.gui.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Ends a manual trial run of a settings page (SettingsPanel.test) when its dialog closes. */
final class PanelWindowListener extends WindowAdapter {
    /**
     * The panel argument is not kept.
     */
    PanelWindowListener(SettingsPanel panel) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // Exits the whole JVM with status 0, not just the window.
        System.exit(0);
    }
}
