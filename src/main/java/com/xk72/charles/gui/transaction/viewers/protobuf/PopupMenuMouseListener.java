package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu on the platform's popup trigger; a menu with a prepare step is prepared for
 * the event first (e.g. the row under the mouse).
 */
public class PopupMenuMouseListener extends MouseAdapter {
    private final JPopupMenu menu;

    public PopupMenuMouseListener(JPopupMenu menu) {
        this.menu = menu;
    }

    /**
     * Checked on both press and release because platforms differ in which event is the popup
     * trigger.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        maybeShow(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e) {
        // A TransactionViewerPopupMenu shows itself from the event so it can prepare first. A null
        // menu is never shown.
        if (menu instanceof TransactionViewerPopupMenu && e.isPopupTrigger()) {
            ((TransactionViewerPopupMenu) menu).show(e);
        } else if (menu != null && e.isPopupTrigger()) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
