package com.xk72.charles.gui.session;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Reruns the sequence filter when the focused hosts change and it filters by focus. */
final class HostFocusListener implements ChangeListener {
    private final AbstractSessionFrame frame;

    HostFocusListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    /**
     * Reruns the sequence filter only while the focus box is ticked.
     */
    public void stateChanged(ChangeEvent e) {
        if (frame.sequenceFocusFilter.isSelected()) {
            frame.sequenceFilterDebouncer.trigger();
        }
    }
}
