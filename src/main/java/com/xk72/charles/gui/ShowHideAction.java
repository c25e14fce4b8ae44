package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The tray's show/hide item. */
final class ShowHideAction implements ActionListener {
    private final CharlesFrame frame;
    private final TrayActionListener show;

    ShowHideAction(CharlesFrame frame, TrayActionListener show) {
        this.frame = frame;
        this.show = show;
    }

    public void actionPerformed(ActionEvent e) {
        // Hides only a window that is showing and not minimized; a hidden or minimized window is
        // brought to the front instead.
        if (frame.isShowing() && frame.getState() == CharlesFrame.NORMAL) {
            frame.setVisible(false);
        } else {
            show.actionPerformed(e);
        }
    }
}
