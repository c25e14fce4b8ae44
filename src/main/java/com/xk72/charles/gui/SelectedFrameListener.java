package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

/** The record button works while recording or while a session is selected. */
final class SelectedFrameListener implements PropertyChangeListener {
    private final AbstractButton button;

    SelectedFrameListener(ToolBarBuilder builder, AbstractButton button) {
        this.button = button;
    }

    public void propertyChange(PropertyChangeEvent e) {
        // Stays enabled while recording with no session selected, so recording can still be
        // stopped.
        button.setEnabled(e.getNewValue() instanceof SessionFrame || CharlesContext.getInstance().getProxyManager().getRecordingSession() != null);
    }
}
