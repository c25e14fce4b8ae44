package com.xk72.charles.gui.session;

/** Told when the highlight rules change, so views repaint. */
public interface HighlightListener {
    /**
     * Called after the cached colours are cleared, so repainting recomputes them.
     */
    void highlightsChanged();
}
