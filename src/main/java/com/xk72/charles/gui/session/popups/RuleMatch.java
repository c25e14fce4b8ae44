package com.xk72.charles.gui.session.popups;

import com.xk72.charles.tools.LocationSelectingTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** A tool's box in the popup: the node's location is selected for that tool or not. */
final class RuleMatch implements ItemListener {
    private final AbstractModelNodePopupMenu menu;
    private final LocationSelectingTool tool;

    RuleMatch(AbstractModelNodePopupMenu menu, LocationSelectingTool tool) {
        this.menu = menu;
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent e) {
        // Any state change other than SELECTED, such as a deselect, removes the node's location
        // from this tool.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            menu.selectLocation(tool);
        } else {
            menu.deselectLocation(tool);
        }
    }
}
