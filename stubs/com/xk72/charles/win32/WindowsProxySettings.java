package com.xk72.charles.win32;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stand-in for the Windows native calls that read and set the system (WinINet) proxy settings.
 * This build has no native library for them, so the feature reports itself unavailable and the
 * proxy is never set.
 */
public final class WindowsProxySettings {
    private static final PropertyChangeSupport SUPPORT = new PropertyChangeSupport(WindowsProxySettings.class);

    private WindowsProxySettings() {
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isProxyEnabled() {
        return false;
    }

    /** Fires "proxyEnabled" with the (unchanged) state: nothing can be set here. */
    public static void setProxyEnabled(boolean enabled) {
        SUPPORT.firePropertyChange("proxyEnabled", enabled, false);
    }

    public static void addListener(PropertyChangeListener listener) {
        SUPPORT.addPropertyChangeListener(listener);
    }
}
