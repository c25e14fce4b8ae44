/*
 * Opens a settings dialog holding a new SequenceSettingsPanel, parented to the window that
 * currently has keyboard focus.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.settings.SequenceSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SequenceSettingsAction implements ActionListener {
    private AbstractSessionFrame frame;

    SequenceSettingsAction(AbstractSessionFrame frame) {
    }

    public final void actionPerformed(ActionEvent e) {
        SequenceSettingsPanel panel = new SequenceSettingsPanel();
        SettingsDialog dialog;
        Window activeWindow;
        // A Frame owner uses the Frame constructor; any other active window is cast to Dialog.
        if ((activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()) instanceof Frame) {
            dialog = new SettingsDialog((Frame) activeWindow, "序列设置", panel);
        } else {
            dialog = new SettingsDialog((Dialog)activeWindow, "序列设置", panel);
        }
        dialog.setVisible(true);
    }
}
