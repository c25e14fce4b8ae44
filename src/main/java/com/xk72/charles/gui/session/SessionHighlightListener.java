package com.xk72.charles.gui.session;

/**
 * Repaints the whole frame when the highlight rules change.
 */
final class SessionHighlightListener implements HighlightListener {
    private final AbstractSessionFrame frame;

    SessionHighlightListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public void highlightsChanged() {
        frame.repaint();
    }
}
