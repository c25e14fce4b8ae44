package com.xk72.charles.gui.menus;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Enable or disable breakpoints. */
final class BreakpointsActionListener implements ActionListener {
    private final IBreakpointsTool tool;

    BreakpointsActionListener(ProxyMenu menu, IBreakpointsTool tool) {
        this.tool = tool;
    }

    public void actionPerformed(ActionEvent e) {
        tool.activate(!tool.isActive());
    }
}
