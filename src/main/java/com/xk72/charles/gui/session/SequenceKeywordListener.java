package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Reruns the sequence filter as the keyword is typed. */
final class SequenceKeywordListener implements DocumentListener {
    private final AbstractSessionFrame frame;

    SequenceKeywordListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    /**
     * Inserts, removals and attribute changes all rerun the sequence filter through its debouncer.
     */
    public void insertUpdate(DocumentEvent e) {
        frame.sequenceFilterDebouncer.trigger();
    }

    public void removeUpdate(DocumentEvent e) {
        frame.sequenceFilterDebouncer.trigger();
    }

    public void changedUpdate(DocumentEvent e) {
        frame.sequenceFilterDebouncer.trigger();
    }
}
