package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Checks the match value pattern as it is typed. */
final class MatchValueListener implements DocumentListener {
    private final RewriteRulePanel panel;

    MatchValueListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        panel.validateMatchValue();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.validateMatchValue();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        panel.validateMatchValue();
    }
}
