package com.xk72.charles.gui.lib;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** An action with a name and a tooltip description. */
public abstract class CharlesAction extends AbstractAction {
    protected CharlesAction(String name, String description) {
        super(name);
        // Used as the tooltip of buttons and menu items built from this action.
        putValue(Action.SHORT_DESCRIPTION, description);
    }
}
