package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Marks the protobuf text as edited, so only edited text is parsed and written back. */
final class TextChangeListener implements DocumentListener {
    private final ProtocolBuffersBodyEditor editor;

    TextChangeListener(ProtocolBuffersBodyEditor editor) {
        this.editor = editor;
    }

    public void insertUpdate(DocumentEvent e) {
        editor.changed = true;
    }

    public void removeUpdate(DocumentEvent e) {
        editor.changed = true;
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
