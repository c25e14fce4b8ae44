package com.xk72.charles.gui;

/** Thrown when the main window is asked for but none exists (headless). */
public class NoCharlesFrameException extends RuntimeException {
    public NoCharlesFrameException() {
        // Carries a fixed message only, with no cause.
        super("没有主窗口 (无头模式)");
    }
}
