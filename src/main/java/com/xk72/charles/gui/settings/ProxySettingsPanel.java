package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Proxy settings: the proxies, options and (where Firefox is found) Firefox pages as tabs; any
 * check box change on them updates which fields are enabled.
 */
public class ProxySettingsPanel extends TabbedSettingsPanel implements ItemListener, ActionListener {
    final ProxySettingsPanel$ProxiesPanel proxiesPanel;
    final ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel;

    public ProxySettingsPanel() {
        super("代理设置");
        // the proxies page first: the Firefox page reads its SOCKS box
        proxiesPanel = new ProxySettingsPanel$ProxiesPanel(this);
        ProxySettingsPanel$OptionsPanel optionsPanel = new ProxySettingsPanel$OptionsPanel(this);
        // Without Firefox this stays null, and every use of it checks for null first.
        firefoxPanel = MozillaProxySettings.isAvailable() ? new ProxySettingsPanel$MozillaFirefoxPanel(this) : null;
        if (firefoxPanel != null) {
            setPages(proxiesPanel, optionsPanel, firefoxPanel);
        } else {
            setPages(proxiesPanel, optionsPanel);
        }
        // Runs once after all pages exist, so field enabling matches the boxes from the start.
        updateForm();
    }

    void updateForm() {
        proxiesPanel.updateForm();
        if (firefoxPanel != null) {
            firefoxPanel.updateForm();
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        updateForm();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        updateForm();
    }

    /** Puts the saved proxy settings into effect: servers move to new ports, the rest applies at once. */
    static boolean applyProxySettings() {
        CharlesContext.getInstance().getProxyManager().applyChanges();
        // Returns true whatever applyChanges did.
        return true;
    }
}
