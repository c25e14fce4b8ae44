package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the compose dialog without composing anything.
 */
final class CancelButtonListener implements ActionListener {
    private final ComposeDialog dialog;

    CancelButtonListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.close();
    }
}
