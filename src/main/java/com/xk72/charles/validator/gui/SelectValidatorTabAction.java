package com.xk72.charles.validator.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/** View > Validator: selects the messages tab. */
class SelectValidatorTabAction extends AbstractAction {
    final ValidatorTransactionViewer viewer;

    SelectValidatorTabAction(ValidatorTransactionViewer viewer, String name) {
        super(name);
        this.viewer = viewer;
    }

    /**
     * Overridden by subclasses to pick another tab.
     */
    Component target() {
        return viewer.messageView.getComponent();
    }

    public void actionPerformed(ActionEvent e) {
        Component target = target();
        // Does nothing when the target is not inside a tabbed pane; the target itself must be one
        // of that pane's tabs.
        JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, target);
        if (tabs != null) {
            tabs.setSelectedComponent(target);
        }
    }
}
