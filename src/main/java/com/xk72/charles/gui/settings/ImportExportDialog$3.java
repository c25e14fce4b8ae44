package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Import: copies the chosen sections of the file into the configuration, puts them into effect on
 * the running proxy and saves the preferences.
 */
final class ImportExportDialog$3 extends AbstractAction {
    private final ImportExportDialog dialog;
    private final ImportExportDialog$MultiSelectListPanel options;

    ImportExportDialog$3(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel options) {
        this.dialog = dialog;
        this.options = options;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<ConfigurationImportExport$Option<?>> selected = options.getSelectedOptions();
        if (dialog.pendingImport == null || selected.isEmpty()) {
            return;
        }
        ConfigurationImportExport.importConfiguration(dialog.pendingImport, dialog.ctx.getConfiguration(), selected);
        dialog.ctx.getProxyManager().applyChanges();
        if (dialog.save()) {
            dialog.dispose();
        }
    }
}
