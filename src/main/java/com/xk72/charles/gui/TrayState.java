package com.xk72.charles.gui;

import com.xk72.charles.macos.AppEventHandler;

import java.awt.TrayIcon;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

/** What install added, so uninstall can take it away. */
final class TrayState {
    /**
     * Kept so uninstall can remove these same instances, since listeners are removed by identity.
     */
    final TrayIcon icon;
    final WindowListener windowListener;
    final ComponentListener componentListener;
    final AppEventHandler appEventHandler;

    TrayState(TrayIcon icon, WindowListener windowListener, ComponentListener componentListener, AppEventHandler appEventHandler) {
        this.icon = icon;
        this.windowListener = windowListener;
        this.componentListener = componentListener;
        this.appEventHandler = appEventHandler;
    }
}
