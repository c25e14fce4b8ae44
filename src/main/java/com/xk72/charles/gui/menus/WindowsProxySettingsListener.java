package com.xk72.charles.gui.menus;

import javax.swing.JCheckBoxMenuItem;

/** Keeps the Windows proxy item in step when the setting changes elsewhere. */
final class WindowsProxySettingsListener extends ProxySettingsListener {

    WindowsProxySettingsListener(ProxyMenu menu, JCheckBoxMenuItem item, WindowsProxyItemListener itemListener) {
        super(item, itemListener);
    }
}
