package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Escape closes the import/export dialog. */
final class ImportExportDialog$1 extends AbstractAction {
    private final ImportExportDialog dialog;

    ImportExportDialog$1(ImportExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
