package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;

/** Closes the log window; it keeps logging and opens again from the Window menu. */
final class CloseLogAction extends AbstractAction {
    private final LogFrame frame;

    CloseLogAction(LogFrame frame, String name) {
        super(name);
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // A PropertyVetoException is swallowed, so the action ends quietly whether or not the
            // frame closed.
            frame.setClosed(true);
        } catch (PropertyVetoException ignore) {
            // nothing vetoes closing a log
        }
    }
}
