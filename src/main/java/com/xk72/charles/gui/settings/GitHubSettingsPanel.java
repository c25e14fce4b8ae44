package com.xk72.charles.gui.settings;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

/**
 * Switching between github.com and GitHub Enterprise: the location field follows the box, and a
 * saved token is pointed out, as it belongs to the other server.
 */
final class GitHubSettingsPanel implements ItemListener {
    final Component parentComponent;
    private final GistIntegrationSettingsPanel panel;

    GitHubSettingsPanel(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
        this.parentComponent = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.enterpriseURL.setEnabled(panel.enterpriseGitHub.isSelected());
        // Warns only while the page is visible and holds a token, so loading a hidden page raises
        // no warning.
        if (panel.isShowing() && !panel.token.getText().isEmpty()) {
            // Deferred, so the warning appears after this item event has finished.
            SwingUtilities.invokeLater(new GitHubTokenWarning(this));
        }
    }
}
