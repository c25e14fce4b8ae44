package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Rechecks the match value when its regex box is switched. */
final class RegexValueListener implements ItemListener {
    private final RewriteRulePanel panel;

    RegexValueListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.validateMatchValue();
    }
}
