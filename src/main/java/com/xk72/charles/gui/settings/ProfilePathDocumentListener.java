package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TextChangeListener;

/** Marks the typed Firefox profile path red while it is not a profile folder. */
final class ProfilePathDocumentListener extends TextChangeListener {
    private final ProxySettingsPanel$MozillaFirefoxPanel panel;

    ProfilePathDocumentListener(ProxySettingsPanel$MozillaFirefoxPanel panel, ProxySettingsPanel owner) {
        this.panel = panel;
    }

    @Override
    public void textChanged(String text) {
        // Checked on every change, so the mark follows each keystroke.
        panel.validateProfilePath();
    }
}
