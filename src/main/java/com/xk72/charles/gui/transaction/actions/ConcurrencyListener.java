package com.xk72.charles.gui.transaction.actions;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/** Shows the note on many connections while the concurrency entered is 10 or more. */
final class ConcurrencyListener implements DocumentListener {
    private final AdvancedRepeatAction$MySettingsPanel panel;
    private final JTextArea note;

    ConcurrencyListener(AdvancedRepeatAction$MySettingsPanel panel, AdvancedRepeatAction owner, JTextArea note) {
        this.panel = panel;
        this.note = note;
    }

    private void update(DocumentEvent e) {
        int concurrency;
        try {
            // The whole field is read and trimmed. Empty or non-numeric text counts as 0, which
            // hides the note.
            concurrency = Integer.parseInt(e.getDocument().getText(0, e.getDocument().getLength()).trim());
        } catch (NumberFormatException | BadLocationException ex) {
            concurrency = 0;
        }
        // The layout is only changed when the visibility actually changes, not on every keystroke.
        if (note.isVisible() != concurrency >= 10) {
            note.setVisible(concurrency >= 10);
            panel.revalidate();
            java.awt.Window window = SwingUtilities.getWindowAncestor(panel);
            if (window != null) {
                // Repacked so the window grows or shrinks around the note. Nothing is packed
                // before the panel is in a window.
                window.pack();
            }
        }
    }

    public void insertUpdate(DocumentEvent e) {
        update(e);
    }

    public void removeUpdate(DocumentEvent e) {
        update(e);
    }

    /**
     * Attribute changes run the same check, which is harmless since the text is unchanged.
     */
    public void changedUpdate(DocumentEvent e) {
        update(e);
    }
}
