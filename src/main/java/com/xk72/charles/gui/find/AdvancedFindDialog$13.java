package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Closes (hides) the dialog. */
final class AdvancedFindDialog$13 extends AbstractAction {
    private final AdvancedFindDialog dialog;

    AdvancedFindDialog$13(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }
}
