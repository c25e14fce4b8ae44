package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The sequence "focus" box: remembered, and the filter rerun. */
final class FocusCheckListener implements ItemListener {
    private final AbstractSessionFrame frame;
    private final UserInterfaceConfiguration ui;

    FocusCheckListener(AbstractSessionFrame frame, UserInterfaceConfiguration ui) {
        this.frame = frame;
        this.ui = ui;
    }

    /**
     * Stores the box state as the focus preference first, then reruns the sequence filter so it
     * sees the new state.
     */
    public void itemStateChanged(ItemEvent e) {
        ui.setSequenceFocused(frame.sequenceFocusFilter.isSelected());
        frame.sequenceFilterDebouncer.trigger();
    }
}
