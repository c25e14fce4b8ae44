package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/** Picks the Firefox profile folder. */
final class ChooseProfilePathListener implements ActionListener {
    private final ProxySettingsPanel$MozillaFirefoxPanel panel;
    private final ProxySettingsPanel owner;

    ChooseProfilePathListener(ProxySettingsPanel$MozillaFirefoxPanel panel, ProxySettingsPanel owner) {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // An empty field leaves the chooser at its default folder.
        if (!panel.profilePath.getText().isEmpty()) {
            chooser.setCurrentDirectory(new File(panel.profilePath.getText()));
        }
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
            // The absolute path is stored, and the form is updated so that controls depending on
            // the path follow it.
            panel.profilePath.setText(chooser.getSelectedFile().getAbsolutePath());
            owner.updateForm();
        }
    }
}
