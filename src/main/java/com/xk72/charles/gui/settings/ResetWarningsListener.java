package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** Shows again every warning that was dismissed with "don't show again". */
final class ResetWarningsListener implements ActionListener {
    private final PromptsSettingsPanel panel;

    ResetWarningsListener(PromptsSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Clears every remembered warning at once, not only this page's.
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().resetWarnings();
        // Confirms with a message, since the reset changes nothing visible on the page.
        JOptionPane.showMessageDialog(panel, "所有警告都将再次显示.", panel.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
