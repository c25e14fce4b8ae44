package com.xk72.charles.macos;

import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;

/** Passes the desktop's hide and unhide events on to a MacAppMenuListener. */
final class AppEventCallback implements AppHiddenListener {
    private final qNIK owner;
    private final MacAppMenuListener listener;

    AppEventCallback(qNIK owner, MacAppMenuListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void appHidden(AppHiddenEvent e) {
        // The calls cross as MacAppMenuListener defines them: once the application is hidden,
        // showApp tells the menu to offer "show".
        listener.showApp();
    }

    @Override
    public void appUnhidden(AppHiddenEvent e) {
        listener.hideApp();
    }
}
