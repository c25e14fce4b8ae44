package com.xk72.charles.macos;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.List;
import javax.swing.Action;

/** What the application uses of macOS: system proxy settings, app menu events, full screen. */
public interface MacOSIntegration {
    boolean isMacOS();

    boolean isProxyEnabled();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    /**
     * The returned handle is what removeAppEventListener2 takes to remove this listener.
     */
    AppEventHandler addAppEventListener2(MacAppMenuListener listener);

    void removeAppEventListener2(AppEventHandler handler);

    void enableProxies(int httpPort, int httpsPort, List<String> bypassList);

    void restoreProxies();

    void enableFullScreen(Window window, StartupConfiguration config);

    /**
     * FullScreenEnterTask also fires this action, and passes a null event.
     */
    Action createFullScreenAction(Window window);
}
