package com.xk72.charles.gui.find;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** While the popup is up, clicks on the results do not open a viewer. */
final class PopupMenuReset implements PopupMenuListener {
    private final ResultsMouseListener listener;

    PopupMenuReset(ResultsMouseListener listener) {
        this.listener = listener;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Set before the menu shows, so no click reaches the results while it is open.
        listener.ignoreClicks = true;
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Cleared later so the click that closed the menu, still being handled, is also ignored.
        javax.swing.SwingUtilities.invokeLater(() -> listener.ignoreClicks = false);
    }

    /**
     * No action: clearing is left to popupMenuWillBecomeInvisible.
     */
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
