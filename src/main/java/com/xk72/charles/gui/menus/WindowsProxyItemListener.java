package com.xk72.charles.gui.menus;

import com.xk72.charles.win32.WindowsProxySettings;

/** The Windows proxy item sets the system proxy to this one, or restores it. */
final class WindowsProxyItemListener extends ProxyItemListener {

    WindowsProxyItemListener(ProxyMenu menu) {
    }

    @Override
    protected void setProxyEnabled(boolean on) {
        WindowsProxySettings.setProxyEnabled(on);
    }
}
