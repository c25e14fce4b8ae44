package com.xk72.charles.gui.menus;

import com.xk72.charles.mozilla.MozillaProxySettings;

/** The Firefox proxy item sets the system proxy to this one, or restores it. */
final class FirefoxProxyItemListener extends ProxyItemListener {

    FirefoxProxyItemListener(ProxyMenu menu) {
    }

    @Override
    protected void setProxyEnabled(boolean on) {
        if (on) {
            MozillaProxySettings.enableProxy();
        } else {
            MozillaProxySettings.disableProxy();
        }
    }
}
