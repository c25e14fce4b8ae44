package com.xk72.charles.gui.lib;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/** A document listener told the whole new text after every change. */
public abstract class TextChangeListener implements DocumentListener {
    /**
     * Called with the full document text, possibly "".
     */
    public abstract void textChanged(String text);

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed(e.getDocument());
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed(e.getDocument());
    }

    /**
     * Attribute-only changes leave the text unchanged, so they are not reported.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * A replace may arrive as a removal and then an insertion, so the intermediate text can be
     * reported too.
     */
    private void changed(Document doc) {
        try {
            textChanged(doc.getText(0, doc.getLength()));
        } catch (BadLocationException e) {
            // The range is the whole document, so this is not expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
