package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** The breakpoints button switches the breakpoints tool. */
final class BreakpointsButtonListener implements ItemListener {
    private final IBreakpointsTool tool;

    BreakpointsButtonListener(ToolBarBuilder builder, IBreakpointsTool tool) {
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        // Calls activate only when the tool's state differs from the button's, so a change the
        // tool already has is not applied twice.
        if (on != tool.isActive()) {
            tool.activate(on);
        }
    }
}
