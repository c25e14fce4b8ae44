package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class EnableDebugLogAction extends AbstractAction {
    private final LogPopupListener listener;

    EnableDebugLogAction(LogPopupListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public void actionPerformed(ActionEvent e) {
        // Sets the debug level; DisableDebugLogAction undoes it by setting the level to null.
        listener.configuration.setLoggingLevel(LogFrame.DEBUG_LEVEL);
    }
}
