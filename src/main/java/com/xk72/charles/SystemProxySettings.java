package com.xk72.charles;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.util.logging.Logger;

/**
 * Points the operating system's proxy settings at this proxy at startup and restores them on exit.
 * Only macOS is handled here (through its integration); other systems, Linux among them, have no
 * system proxy to set. Firefox, set to be enabled at startup, is pointed here too and restored.
 */
final class SystemProxySettings {
    private static final Logger LOG = Logger.getLogger(SystemProxySettings.class.getName());

    private SystemProxySettings() {
    }

    static void configureProxy(CharlesContext context) {
        // Runs before the macOS check, so it applies on every platform.
        ProxyIntegration.apply(true);
        if (!MacOSProvider.isMacOSAvailable()) {
            LOG.fine("此平台没有系统代理设置");
            return;
        }
        ProxyConfiguration proxy = context.getConfiguration().getProxyConfiguration();
        if (proxy.getMacOSXConfiguration().isEnableAtStartup()) {
            // The bound port, so this must run after the proxy starts; it is -1 when no HTTP
            // server exists. HTTP and HTTPS are both pointed at the same port.
            int port = context.getProxyManager().getActualHTTPPort();
            MacOSProvider.getInstance().enableProxies(port, port, proxy.getBypassDomains());
        }
    }

    static void disableSystemProxy(CharlesContext context) {
        // Restores the Firefox settings only while they point here.
        if (MozillaProxySettings.isProxyEnabled()) {
            MozillaProxySettings.disableProxy();
        }
        // Restores only when the proxy is still enabled.
        if (MacOSProvider.isMacOSAvailable() && MacOSProvider.getInstance().isProxyEnabled()) {
            MacOSProvider.getInstance().restoreProxies();
        }
    }
}
