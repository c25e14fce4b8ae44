package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.AdvancedFindDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Find next (or previous, after the dialog's direction was toggled) in the frame's find dialog. */
final class AdvancedFindAction implements ActionListener {
    private final AdvancedFindDialog findDialog;

    AdvancedFindAction(AbstractSessionFrame frame, AdvancedFindDialog findDialog) {
        this.findDialog = findDialog;
    }

    public void actionPerformed(ActionEvent e) {
        findDialog.findInDirection();
    }
}
