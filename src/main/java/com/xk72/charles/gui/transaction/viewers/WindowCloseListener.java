package com.xk72.charles.gui.transaction.viewers;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Reloads the message types once the descriptor registry dialog closes.
 */
final class WindowCloseListener extends WindowAdapter {
    private final DescriptorRegistryAction action;

    WindowCloseListener(DescriptorRegistryAction action) {
        this.action = action;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // This runs after the dialog is disposed, so the changes made in the registry are loaded.
        action.owner.reloadDescriptors();
    }
}
