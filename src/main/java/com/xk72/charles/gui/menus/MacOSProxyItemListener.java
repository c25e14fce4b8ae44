package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.macos.MacOSProvider;

/** The MacOS proxy item sets the system proxy to this one, or restores it. */
final class MacOSProxyItemListener extends ProxyItemListener {

    MacOSProxyItemListener(ProxyMenu menu) {
    }

    @Override
    protected void setProxyEnabled(boolean on) {
        if (on) {
            int port = CharlesContext.getInstance().getProxyManager().getActualHTTPPort();
            MacOSProvider.getInstance().enableProxies(port, port, CharlesContext.getInstance().getConfiguration().getProxyConfiguration().getBypassDomains());
        } else {
            MacOSProvider.getInstance().restoreProxies();
        }
    }
}
