package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Start recording into the selected session, or stop. */
final class RecordingActionListener implements ActionListener {
    private final CharlesFrame frame;

    RecordingActionListener(ProxyMenu menu, CharlesFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        ProxyManager proxyManager = CharlesContext.getInstance().getProxyManager();
        if (proxyManager.getRecordingSession() != null) {
            proxyManager.setRecordingSession(null);
        } else if (frame.getSelectedFrame() instanceof SessionFrame) {
            proxyManager.setRecordingSession(((SessionFrame) frame.getSelectedFrame()).getSession());
        }
    }
}
