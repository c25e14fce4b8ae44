package com.xk72.charles.gui.menus;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Runs a transfer action (cut, copy, paste) on the component that last had the focus, since the
 * menu takes the focus while it is open.
 */
final class EditMenu$PermanentFocusAction extends AbstractAction {
    private final Action action;

    EditMenu$PermanentFocusAction(Action action) {
        super((String) action.getValue(NAME));
        this.action = action;
    }

    public void actionPerformed(ActionEvent e) {
        Object owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (owner instanceof JComponent) {
            action.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, (String) action.getValue(Action.ACTION_COMMAND_KEY)));
        }
    }
}
