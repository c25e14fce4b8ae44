package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Switching between Structure and Sequence: remembered, the layout follows, its selection shows. */
final class NavTabsChangeListener implements ChangeListener {
    private final AbstractSessionFrame frame;
    private final UserInterfaceConfiguration ui;

    NavTabsChangeListener(AbstractSessionFrame frame, UserInterfaceConfiguration ui) {
        this.frame = frame;
        this.ui = ui;
    }

    public void stateChanged(ChangeEvent e) {
        int index = frame.navTabs.getSelectedIndex();
        // An index of -1 means no tab is selected, and nothing is stored. The tab's title is what
        // gets stored.
        if (index >= 0) {
            ui.setStringProperty("SessionFrame.navTabs.mode", frame.navTabs.getTitleAt(index));
        }
        // The layout is updated before the newly active navigator's selection is shown.
        frame.updateOrientation();
        NavigatorSelectionListener.show(frame, frame.activeNavigator().getSelection());
    }
}
