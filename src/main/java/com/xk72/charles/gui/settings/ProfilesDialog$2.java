package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Escape closes the profiles dialog. */
final class ProfilesDialog$2 extends AbstractAction {
    private final ProfilesDialog dialog;

    ProfilesDialog$2(ProfilesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
