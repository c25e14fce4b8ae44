package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.CheckboxMenuItem;

/**
 * Copies the tool's state onto the tray checkbox in both directions of change; it never calls the
 * tool.
 */
final class BreakpointsTrayListener implements ToolListener {
    private final CheckboxMenuItem item;

    BreakpointsTrayListener(CheckboxMenuItem item) {
        this.item = item;
    }

    public void toolActivated(CharlesTool tool) {
        item.setState(true);
    }

    public void toolDeactivated(CharlesTool tool) {
        item.setState(false);
    }
}
