package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Checks the match header pattern as it is typed. */
final class MatchHeaderListener implements DocumentListener {
    private final RewriteRulePanel panel;

    MatchHeaderListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        panel.validateMatchHeader();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.validateMatchHeader();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        panel.validateMatchHeader();
    }
}
