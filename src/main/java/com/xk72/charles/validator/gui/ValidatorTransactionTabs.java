package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.transaction.TransactionTabs;

import javax.swing.JTabbedPane;

/** The request and response tabs beside the validation messages. */
final class ValidatorTransactionTabs extends TransactionTabs {
    ValidatorTransactionTabs(ValidatorTransactionViewer viewer, JTabbedPane tabbedPane) {
        // Only the tabbed pane is passed on to TransactionTabs.
        super(tabbedPane);
    }
}
