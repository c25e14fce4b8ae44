package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/** The OK button: tells the caller's listener (if any), then closes the dialog. */
final class ConfirmDialogAction implements ActionListener {
    private final ActionListener listener;
    private final JDialog dialog;

    ConfirmDialogAction(ActionListener listener, JDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The caller's listener runs first, while the dialog is still open; a null listener just
        // closes it.
        if (listener != null) {
            listener.actionPerformed(e);
        }
        dialog.dispose();
    }
}
