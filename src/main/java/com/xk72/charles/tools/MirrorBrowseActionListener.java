package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/** Picks the Mirror save directory. */
final class MirrorBrowseActionListener implements ActionListener {
    private final MirrorTool$MySettingsPanel panel;

    MirrorBrowseActionListener(MirrorTool$MySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        // Only directories can be chosen.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("选择保存镜像的目录");
        chooser.setApproveButtonText("选择");
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            // Only a confirmed choice replaces the path. Cancelling leaves the field unchanged.
            panel.tfPath.setText(chooser.getSelectedFile().getPath());
        }
    }
}
