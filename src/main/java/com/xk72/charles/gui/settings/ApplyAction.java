package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Apply: checks and saves every page and keeps the dialog open. */
final class ApplyAction implements ActionListener {
    private final SettingsDialog dialog;

    ApplyAction(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // False: the pages are saved and the dialog stays open.
        dialog.save(false);
    }
}
