package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/** Picks the Auto Save directory. */
final class BrowseActionListener implements ActionListener {
    private final AutoSaveTool.MySettingsPanel panel;

    BrowseActionListener(AutoSaveTool.MySettingsPanel panel, AutoSaveTool tool) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        // Only directories can be chosen.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("选择自动保存的目录");
        chooser.setApproveButtonText("选择");
        // Cancelling leaves the path field as it was.
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            panel.tfPath.setText(chooser.getSelectedFile().getPath());
        }
    }
}
