package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/** Closes the dialog (the Cancel button). */
final class DisposeDialogAction implements ActionListener {
    private final JDialog dialog;

    DisposeDialogAction(JDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
