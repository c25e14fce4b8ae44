package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FindActionListener implements ActionListener {
    private final AdvancedFindDialog dialog;

    FindActionListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Searches with whatever the form holds now.
        dialog.searchFromForm();
    }
}
