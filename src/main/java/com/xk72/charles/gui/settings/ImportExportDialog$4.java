package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;

/** Choose File: reads an export and offers the sections it holds for import. */
final class ImportExportDialog$4 extends AbstractAction {
    private final ImportExportDialog dialog;
    private final ImportExportDialog$MultiSelectListPanel options;
    private final JButton importButton;

    ImportExportDialog$4(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel options, JButton importButton) {
        this.dialog = dialog;
        this.options = options;
        this.importButton = importButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = dialog.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            dialog.pendingImport = ConfigurationImportExport.getInstance().readExport(chooser.getSelectedFile());
        } catch (FileNotFoundException ex) {
            dialog.pendingImport = null;
            dialog.ctx.error("无法导入设置", ex.getMessage());
        }
        options.setOptions(dialog.pendingImport != null
                ? ConfigurationImportExport.getInstance().sectionsIn(dialog.pendingImport) : java.util.List.of());
        importButton.setEnabled(dialog.pendingImport != null);
    }
}
