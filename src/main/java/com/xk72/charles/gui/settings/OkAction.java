package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** OK: checks and saves every page, then closes. */
final class OkAction implements ActionListener {
    private final SettingsDialog dialog;

    OkAction(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checking, saving and closing all happen in SettingsDialog.save.
        dialog.save(true);
    }
}
