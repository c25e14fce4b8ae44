package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.MenuActionSource;

import java.awt.Component;

/**
 * What the session frame shows on its right for the selected node(s).
 */
public interface ViewPanel {
    Component getComponent();

    /** False keeps the panel (e.g. unsaved edits). */
    default boolean canClose() {
        // Panels with nothing to lose can always close.
        return true;
    }

    /**
     * Nothing to release by default.
     */
    default void dispose() {
    }

    /** Adds the panel's items to the frame's View menu. */
    void switchActions(MenuActionSource actionSource);
}
