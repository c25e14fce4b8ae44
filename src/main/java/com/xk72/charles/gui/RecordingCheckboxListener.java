package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

/**
 * Tray item that starts or stops recording.
 */
final class RecordingCheckboxListener implements ItemListener {
    private final CharlesContext context;
    private final CharlesFrame frame;

    RecordingCheckboxListener(CharlesContext context, CheckboxMenuItem item, CharlesFrame frame) {
        this.context = context;
        this.frame = frame;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        // Tray events come from AWT, and record touches Swing frames, so the work runs later on
        // the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            // Unlike the toolbar button, there is no check of the current state: selecting always
            // points recording at the selected or a new session.
            if (on) {
                RecordToggleListener.record(frame, context.getProxyManager());
            } else {
                context.getProxyManager().setRecordingSession(null);
            }
        });
    }
}
