package com.xk72.charles.gui.session.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

/** Composes the request when the URL is valid, then closes the dialog. */
final class OkButtonListener implements ActionListener {
    private final ComposeDialog dialog;

    OkButtonListener(ComposeDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        URL url = dialog.tryParseURL();
        // An unparsable URL leaves the dialog open so the URL can be corrected.
        if (url != null) {
            dialog.submitRequest(url);
            dialog.close();
        }
    }
}
