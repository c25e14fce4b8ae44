package com.xk72.charles.macos;

/** Told when the application is shown or hidden from the macOS application menu. */
public interface MacAppMenuListener {
    /** The application is visible again; "hide" is what the menu now offers. */
    void hideApp();

    /** The application was hidden; "show" is what the menu now offers. */
    void showApp();
}
