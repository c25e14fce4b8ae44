package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** A click on the tray icon brings the main window to the front. */
final class TrayActionListener implements ActionListener {
    private final CharlesFrame frame;

    TrayActionListener(CharlesFrame frame) {
        this.frame = frame;
    }

    /**
     * Also used by ShowHideAction whenever the window is not showing normally.
     */
    public void actionPerformed(ActionEvent e) {
        frame.bringToFront();
    }
}
