package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The credential fields are editable only when the proxy needs a password. */
final class AuthenticationChangeListener implements ChangeListener {
    private final ExternalProxySettingsPanel panel;

    AuthenticationChangeListener(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The whole form is checked again, not just the credential fields.
        panel.updateForm();
    }
}
