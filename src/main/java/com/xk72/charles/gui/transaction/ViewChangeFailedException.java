package com.xk72.charles.gui.transaction;

/**
 * Thrown when the current view refuses to close (e.g. unsaved edits), so the view stays.
 */
public class ViewChangeFailedException extends RuntimeException {
    /**
     * Carries no message; the exception type alone signals that the view stays.
     */
    public ViewChangeFailedException() {
    }
}
