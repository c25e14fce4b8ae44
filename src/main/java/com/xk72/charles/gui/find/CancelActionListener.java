package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
    private final AdvancedFindDialog dialog;

    CancelActionListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        // Hides rather than disposes, so the dialog keeps its contents for reuse.
        dialog.setVisible(false);
    }
}
