package com.xk72.charles.validator.gui;

import java.awt.Component;

/** View > Request: selects the request tab. */
final class SelectRequestTabAction extends SelectValidatorTabAction {
    SelectRequestTabAction(ValidatorTransactionViewer viewer, String name) {
        super(viewer, name);
    }

    @Override
    Component target() {
        // Points the shared select action at the request panel's tab.
        return viewer.detailsPanel.getRequestPanel().getComponent();
    }
}
