package com.xk72.charles.gui.session;

/** What a sequence view asks of its session frame. */
public final class SequenceHost {
    private final AbstractSessionFrame frame;

    SequenceHost(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    /** Whether new transactions are scrolled into view. */
    public boolean isAutoScroll() {
        // Reads the frame's flag, which follows the auto scroll preference.
        return frame.autoScrollSequence;
    }
}
