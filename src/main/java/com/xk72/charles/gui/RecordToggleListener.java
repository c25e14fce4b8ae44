package com.xk72.charles.gui;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The record button: records into the selected session (a new one if none is selected) or stops. */
final class RecordToggleListener implements ItemListener {
    private final CharlesFrame frame;
    private final ProxyManager proxyManager;

    RecordToggleListener(ToolBarBuilder builder, CharlesFrame frame, ProxyManager proxyManager) {
        this.frame = frame;
        this.proxyManager = proxyManager;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        // Returns when recording already matches the button, so updating the button from a
        // recording change neither restarts nor stops it.
        if (on == (proxyManager.getRecordingSession() != null)) {
            return;
        }
        if (on) {
            record(frame, proxyManager);
        } else {
            proxyManager.setRecordingSession(null);
        }
    }

    /**
     * Shared with the tray item. A selected session window is recorded into; otherwise a new
     * session gets its own window before recording starts.
     */
    static void record(CharlesFrame frame, ProxyManager proxyManager) {
        if (frame.getSelectedFrame() instanceof SessionFrame) {
            proxyManager.setRecordingSession(((SessionFrame) frame.getSelectedFrame()).getSession());
        } else {
            Session session = new Session();
            frame.addFrame(new SessionFrame(session));
            proxyManager.setRecordingSession(session);
        }
    }
}
