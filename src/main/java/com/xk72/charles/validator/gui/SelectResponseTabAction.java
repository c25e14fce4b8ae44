package com.xk72.charles.validator.gui;

import java.awt.Component;

/** View > Response: selects the response tab. */
final class SelectResponseTabAction extends SelectValidatorTabAction {
    SelectResponseTabAction(ValidatorTransactionViewer viewer, String name) {
        super(viewer, name);
    }

    @Override
    Component target() {
        // Points the shared select action at the response panel's tab.
        return viewer.detailsPanel.getResponsePanel().getComponent();
    }
}
