/*
 * Opens the protobuf descriptor registry settings in a modal dialog when the owning options
 * panel's registry button is pressed.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class DescriptorRegistryAction implements ActionListener {
    final ProtobufViewerOptionsPanel owner;

    DescriptorRegistryAction(ProtobufViewerOptionsPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Parents the dialog to whichever Dialog contains the button; getAncestorOfClass gives
        // null when the button sits in no Dialog.
        Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, owner.openRegistryButton);
        SettingsDialog dialog = new SettingsDialog(parent, "描述符注册表", new ProtobufSettingsPanel().createPanel());
        dialog.setModal(true);
        // setVisible blocks until the modal dialog closes, so the window listener, given this
        // action and through it owner, must be attached before it.
        dialog.addWindowListener(new WindowCloseListener(this));
        dialog.setVisible(true);
    }
}
