package com.xk72.charles.tools.rewrite;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Renames the set as its name is typed, so the list of sets shows the new name at once. */
final class NameFieldListener implements DocumentListener {
    private final RewriteSetPanel panel;
    private final RewriteSet set;

    NameFieldListener(RewriteSetPanel panel, RewriteSet set) {
        this.panel = panel;
        this.set = set;
    }

    private void changed() {
        // Set on every keystroke; an empty field gives an empty name.
        set.setName(panel.nameField.getText());
        // Null until the panel sits inside the settings panel; then nothing is repainted.
        RewriteTool$MySettingsPanel owner = (RewriteTool$MySettingsPanel) SwingUtilities.getAncestorOfClass(RewriteTool$MySettingsPanel.class, panel);
        if (owner != null) {
            // Repaints the whole settings panel so the sets list redraws from toString.
            owner.repaint();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed();
    }
}
