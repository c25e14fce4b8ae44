package com.xk72.charles.gui.transaction.editors.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.text.Document;

/** Moves the change listener to the editor's new document when the document is replaced. */
final class RuleMatch implements PropertyChangeListener {
    private final TextChangeListener listener;

    RuleMatch(ProtocolBuffersBodyEditor editor, TextChangeListener listener) {
        this.listener = listener;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (e.getOldValue() instanceof Document) {
            ((Document) e.getOldValue()).removeDocumentListener(listener);
        }
        if (e.getNewValue() instanceof Document) {
            ((Document) e.getNewValue()).addDocumentListener(listener);
        }
    }
}
