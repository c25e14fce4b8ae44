package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Reruns the structure filter as its text is typed. */
final class StructureFilterDocumentListener implements DocumentListener {
    private final AbstractSessionFrame frame;

    StructureFilterDocumentListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    /**
     * Inserts, removals and attribute changes all rerun the structure filter through its
     * debouncer.
     */
    public void insertUpdate(DocumentEvent e) {
        frame.structureFilterDebouncer.trigger();
    }

    public void removeUpdate(DocumentEvent e) {
        frame.structureFilterDebouncer.trigger();
    }

    public void changedUpdate(DocumentEvent e) {
        frame.structureFilterDebouncer.trigger();
    }
}
