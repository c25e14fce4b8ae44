package com.xk72.charles.gui.menus;

import javax.swing.JCheckBoxMenuItem;

/** Keeps the MacOS proxy item in step when the setting changes elsewhere. */
final class MacOSProxySettingsListener extends ProxySettingsListener {

    MacOSProxySettingsListener(ProxyMenu menu, JCheckBoxMenuItem item, MacOSProxyItemListener itemListener) {
        super(item, itemListener);
    }
}
