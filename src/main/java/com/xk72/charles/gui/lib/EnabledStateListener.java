package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

/** Disables the up and down buttons with the table. */
final class EnabledStateListener implements PropertyChangeListener {
    private final JTable table;
    private final JButton up;
    private final JButton down;

    EnabledStateListener(JTable table, JButton up, JButton down) {
        this.table = table;
        this.up = up;
        this.down = down;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Whatever property this listener is registered for, the buttons are recomputed by the
        // same update the selection listener uses.
        SelectionButtonsListener.update(table, up, down);
    }
}
