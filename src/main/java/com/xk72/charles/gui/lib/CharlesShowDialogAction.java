package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Opens the window createDialog builds; while that window is still showing, brings it to the
 * front instead of opening another.
 */
public abstract class CharlesShowDialogAction extends AbstractAction {
    private Window window;

    protected CharlesShowDialogAction(String name) {
        super(name);
    }

    public abstract Window createDialog(ActionEvent e);

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only one window at a time; one that is hidden or disposed is replaced by a new one.
        if (window != null && window.isShowing()) {
            window.toFront();
            return;
        }
        window = createDialog(e);
        // createDialog may return null; then nothing opens.
        if (window != null) {
            window.setVisible(true);
        }
    }
}
