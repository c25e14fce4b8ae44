/*
 * Lets the user pick a file or directory for the map-local form: pressing the button opens a
 * chooser and copies the chosen path into the panel's local path field.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class MapLocalBrowseListener implements ActionListener {
    private MapLocalTool$MapLocalFormPanel panel;

    MapLocalBrowseListener(MapLocalTool$MapLocalFormPanel panel) {
        this.panel = panel;
    }

    public final void actionPerformed(ActionEvent event) {
        // A new chooser is created from FileChooserFactory on every press.
        JFileChooser jFileChooser = FileChooserFactory.createFileChooser();
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jFileChooser.setDialogTitle("选择映射根目录的文件或目录");
        jFileChooser.setApproveButtonText("选择");
        // Cancelling or closing the dialog leaves the field unchanged.
        if (jFileChooser.showOpenDialog(this.panel) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = jFileChooser.getSelectedFile();
            this.panel.localPath.setText(selectedFile.getPath());
        }
    }
}
