package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/** Closes a dialog: bound to its dismiss keys or to its Cancel button. */
public final class DismissDialogAction extends AbstractAction {
    private final JDialog dialog;

    public DismissDialogAction(JDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Disposes rather than hides, so the dialog's native resources are released.
        dialog.dispose();
    }
}
