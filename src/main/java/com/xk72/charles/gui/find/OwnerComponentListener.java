package com.xk72.charles.gui.find;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** The dialog hides with the main window. */
final class OwnerComponentListener extends ComponentAdapter {
    private final AdvancedFindDialog dialog;

    OwnerComponentListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // Keeps the dialog from staying on screen while the main window is hidden.
        dialog.setVisible(false);
    }
}
