package com.xk72.charles.macos;

import java.awt.Window;

/** Puts a window back into full screen, as it was when the application last closed. */
final class FullScreenEnterTask implements Runnable {
    private final qNIK owner;
    private final Window window;

    FullScreenEnterTask(qNIK owner, Window window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        // The action is fired with a null event, so it must not read its ActionEvent.
        owner.createFullScreenAction(window).actionPerformed(null);
    }
}
