package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelRegisterListener implements ActionListener {
    private final RegisterFrame frame;

    CancelRegisterListener(RegisterFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // Same effect as the Escape key: both call RegisterFrame.cancel.
        frame.cancel();
    }
}
