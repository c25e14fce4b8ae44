package com.xk72.charles.gui.session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** The transaction view lays out request and response to suit the frame's split. */
final class OrientationListener implements PropertyChangeListener {
    private final SessionFrame frame;

    OrientationListener(SessionFrame frame) {
        this.frame = frame;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Expects the new value to be a non-null Integer orientation.
        frame.transactionViewPanel.setOrientation((Integer) e.getNewValue());
    }
}
