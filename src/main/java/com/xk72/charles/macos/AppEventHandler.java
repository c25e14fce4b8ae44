package com.xk72.charles.macos;

import java.awt.desktop.SystemEventListener;

/** The handle given back for a registered application event listener, used to remove it. */
public final class AppEventHandler {
    private final SystemEventListener listener;

    /**
     * The constructor is package-private, so only this package issues handles. Callers pass them
     * back to removeAppEventListener2.
     */
    AppEventHandler(SystemEventListener listener) {
        this.listener = listener;
    }

    SystemEventListener getListener() {
        return listener;
    }
}
