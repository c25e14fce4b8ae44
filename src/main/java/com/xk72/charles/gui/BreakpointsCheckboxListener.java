package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsCheckboxListener implements ItemListener {
    private final IBreakpointsTool tool;

    BreakpointsCheckboxListener(IBreakpointsTool tool, CheckboxMenuItem item) {
        this.tool = tool;
    }

    public void itemStateChanged(ItemEvent e) {
        // Unlike the button listener, this calls activate on every change, even when the tool is
        // already in that state.
        tool.activate(e.getStateChange() == ItemEvent.SELECTED);
    }
}
