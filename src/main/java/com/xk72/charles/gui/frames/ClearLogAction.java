package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ClearLogAction extends AbstractAction {
    private final LogFrame frame;

    ClearLogAction(LogFrame frame, String name) {
        super(name);
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        // Clears while holding the pane's monitor, excluding any other code that locks the same
        // pane.
        synchronized (frame.logPane) {
            frame.logPane.setText("");
        }
    }
}
