package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/** Export: writes the current page's section, as shown, to an XML file. */
final class ExportAction implements ActionListener {
    private final SettingsDialog dialog;

    ExportAction(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SettingsPanel panel = dialog.getCurrentPanel();
        // Pages without import and export do nothing.
        if (!(panel instanceof ImportExportPanel<?>)) {
            return;
        }
        try {
            // only values the page would save are exported
            if (!panel.preSave()) {
                return;
            }
        } catch (SettingsException ex) {
            // With no field name, only the message is shown.
            String field = ex.getField();
            JOptionPane.showMessageDialog(dialog, (field != null ? field + ": " : "") + ex.getMessage(), panel.getTitle() + " Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xml");
        filter.setDescription(dialog.getTitle() + " XML 文件");
        chooser.addChoosableFileFilter(filter);
        chooser.setSelectedFile(new File(panel.getTitle() + ".xml"));
        if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // Adds the extension when it is missing, so "proxy" becomes "proxy.xml".
        if (!file.getName().endsWith(".xml")) {
            file = new File(file.getParentFile(), file.getName() + ".xml");
        }
        // Built from the page as shown, not from the live section.
        Configuration config = ((ImportExportPanel<?>) panel).getExportConfiguration();
        if (!SettingsDialog.writeConfigFile(config, file)) {
            CharlesContext.getInstance().error("导出失败", "无法写入文件 " + file);
        }
    }
}
