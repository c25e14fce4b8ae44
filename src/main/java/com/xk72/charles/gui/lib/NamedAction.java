package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
 * A menu action that does what its current delegate does; with no delegate it is disabled. The
 * delegate's name, when it has one, replaces the action's own.
 */
public class NamedAction extends CharlesAction {
    private final String defaultName;
    private Action delegate;
    /**
     * Follows the delegate's enabled state, so the menu item greys out and back as it changes.
     */
    private final PropertyChangeListener enabledListener = e -> {
        if ("enabled".equals(e.getPropertyName())) {
            update();
        }
    };

    public NamedAction(String name, String description) {
        super(name, description);
        this.defaultName = name;
        setEnabled(false);
    }

    public void setDelegate(Action delegate) {
        // The old delegate loses the listener so it no longer drives this action's state.
        if (this.delegate != null) {
            this.delegate.removePropertyChangeListener(enabledListener);
        }
        this.delegate = delegate;
        if (delegate != null) {
            delegate.addPropertyChangeListener(enabledListener);
        }
        update();
    }

    private void update() {
        Object name = delegate != null ? delegate.getValue(Action.NAME) : null;
        // Falls back to this action's own name when there is no delegate or the delegate has no
        // name.
        putValue(Action.NAME, name != null ? name : defaultName);
        setEnabled(delegate != null && delegate.isEnabled());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Rechecked here so a disabled delegate is never invoked.
        if (delegate != null && delegate.isEnabled()) {
            delegate.actionPerformed(e);
        }
    }
}
