package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Enables the Help button when the selected tab has help. */
final class HelpStateListener implements ChangeListener {
    private final SettingsDialog dialog;
    private final JButton helpButton;

    HelpStateListener(SettingsDialog dialog, JButton helpButton) {
        this.dialog = dialog;
        this.helpButton = helpButton;
        // Called once with a null event so the button starts in the right state before any tab
        // change; the event is never read.
        stateChanged(null);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        String help = dialog.getCurrentPanel().getHelp();
        // Null and empty help both disable the button.
        helpButton.setEnabled(help != null && !help.isEmpty());
    }
}
