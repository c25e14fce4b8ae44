package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Cancel: closes without saving; the pages only ever wrote to the configuration in save. */
final class CancelAction implements ActionListener {
    private final SettingsDialog dialog;

    CancelAction(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Save is never called, so the edits on the pages are dropped.
        dialog.close();
    }
}
