package com.xk72.charles.gui.menus;

import javax.swing.JCheckBoxMenuItem;

/** Keeps the Firefox proxy item in step when the setting changes elsewhere. */
final class FirefoxProxySettingsListener extends ProxySettingsListener {

    FirefoxProxySettingsListener(ProxyMenu menu, JCheckBoxMenuItem item, FirefoxProxyItemListener itemListener) {
        super(item, itemListener);
    }
}
