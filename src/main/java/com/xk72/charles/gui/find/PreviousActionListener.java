package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousActionListener implements ActionListener {
    private final AdvancedFindDialog dialog;

    PreviousActionListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // the button's own action already steps one hit
    }
}
