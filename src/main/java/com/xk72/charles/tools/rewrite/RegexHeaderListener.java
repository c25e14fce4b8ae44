package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Rechecks the match header when its regex box is switched. */
final class RegexHeaderListener implements ItemListener {
    private final RewriteRulePanel panel;

    RegexHeaderListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        panel.validateMatchHeader();
    }
}
