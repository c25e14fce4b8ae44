package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/** OK in the token dialog: the pasted token is shown and saved at once. */
final class TokenEntryListener implements ActionListener {
    private final GistIntegrationSettingsPanel panel;
    private final JTextField tokenField;

    TokenEntryListener(GistIntegrationSettingsPanel panel, JTextField tokenField) {
        this.panel = panel;
        this.tokenField = tokenField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Whitespace around a pasted token is dropped, and a blank field leaves the stored token
        // as it is.
        String token = tokenField.getText().trim();
        if (!token.isEmpty()) {
            panel.showToken(token);
            // Saved at once, not when the settings dialog is confirmed.
            panel.saveAuth();
        }
    }
}
