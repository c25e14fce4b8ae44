package com.xk72.charles.validator.gui;

import java.awt.Component;

/** View > Response: selects the response tab. */
final class ValidatorTransactionViewFrame$4 extends ValidatorTransactionViewFrame$2 {
    ValidatorTransactionViewFrame$4(ValidatorTransactionViewer viewer, String name) {
        super(viewer, name);
    }

    @Override
    Component target() {
        return viewer.detailsPanel.getResponsePanel().getComponent();
    }
}
