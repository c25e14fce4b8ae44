package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationUsingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Opens the tool's settings for the node's location. */
final class UsingToolListener implements ItemListener {
    private final AbstractModelNodePopupMenu menu;
    private final LocationUsingTool tool;

    UsingToolListener(AbstractModelNodePopupMenu menu, LocationUsingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent e) {
        // Reacts to every state change, select or deselect alike. Each toggle calls useLocation.
        menu.useLocation(tool);
    }
}
