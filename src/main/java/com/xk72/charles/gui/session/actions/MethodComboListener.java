package com.xk72.charles.gui.session.actions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A content type is offered only for methods that send a body. */
final class MethodComboListener implements ItemListener {
    private final ComposeDialog dialog;

    MethodComboListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        Object method = dialog.method.getSelectedItem();
        // Only POST and PUT enable it, compared as exact upper-case strings. Any other method, or
        // no selection, disables it.
        dialog.contentType.setEnabled("POST".equals(method) || "PUT".equals(method));
    }
}
