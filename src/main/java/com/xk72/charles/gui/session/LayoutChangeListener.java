package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/** Lays the frame out again when a navigator layout preference changes. */
final class LayoutChangeListener implements PropertyChangeListener {
    private final AbstractSessionFrame frame;

    LayoutChangeListener(UserInterfaceConfiguration ui, AbstractSessionFrame frame) {
        this.frame = frame;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Deferred to the event thread, so the layout is rebuilt there whichever thread changed
        // the preference.
        SwingUtilities.invokeLater(frame::updateOrientation);
    }
}
