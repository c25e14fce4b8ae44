package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

/** Bound to the dismiss keys of a dialog: closes it. */
final class DismissDialogAction extends AbstractAction {
    private final JDialog dialog;

    DismissDialogAction(JDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
