package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EscapeAction extends AbstractAction {
    private final RegisterFrame frame;

    EscapeAction(RegisterFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // Same effect as the Cancel button, through RegisterFrame.cancel.
        frame.cancel();
    }
}
