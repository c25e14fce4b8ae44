package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

/** Opens the GitHub Enterprise page where personal access tokens are made. */
final class MoreInfoListener implements ActionListener {
    private final GistIntegrationSettingsPanel panel;

    MoreInfoListener(GistIntegrationSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            URI base = GistIntegrationConfiguration.parseURL(panel.enterpriseURL.getText());
            Desktop.getDesktop().browse(new URI(base.getScheme(), base.getAuthority(), "/settings/tokens", null, null));
        } catch (Exception ex) {
            // An unparseable URL or a failed browser launch is reported here.
            CharlesContext.getInstance().error("无法打开GitHub位置", ex);
        }
    }
}
