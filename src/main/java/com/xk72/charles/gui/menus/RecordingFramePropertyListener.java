package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/** The record item works while recording or while a session is selected. */
final class RecordingFramePropertyListener implements PropertyChangeListener {
    private final JMenuItem item;

    RecordingFramePropertyListener(ProxyMenu menu, JMenuItem item) {
        this.item = item;
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("selectedFrame".equals(e.getPropertyName())) {
            item.setEnabled(e.getNewValue() instanceof SessionFrame || CharlesContext.getInstance().getProxyManager().getRecordingSession() != null);
        }
    }
}
