package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/** Remembers the divider position, one per split orientation. */
final class DividerListener implements PropertyChangeListener {
    private final AbstractSessionFrame frame;
    private final UserInterfaceConfiguration ui;

    DividerListener(AbstractSessionFrame frame, UserInterfaceConfiguration ui) {
        this.frame = frame;
        this.ui = ui;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // A hidden pane's divider position is never stored, so only positions the user could see
        // are remembered.
        if (!frame.splitPane.isShowing()) {
            return;
        }
        // Each orientation has its own key, so a position in one orientation never overwrites the
        // other's.
        boolean horizontal = frame.splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT;
        ui.setIntProperty(horizontal ? "SessionFrame.splitPlane.dividerLocation.horizontal" : "SessionFrame.splitPlane.dividerLocation.vertical",
                frame.splitPane.getDividerLocation());
    }
}
