package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Abort: the request or response is dropped; the proxy ends the exchange with an error. */
final class RuleMatch implements ActionListener {
    private final BreakpointViewPanel panel;

    RuleMatch(BreakpointViewPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Breakpoint breakpoint = panel.getBreakpoint();
        if (breakpoint != null) {
            synchronized (breakpoint) {
                breakpoint.setResolved(true);
                breakpoint.setChanged(true);
                breakpoint.notifyAll();
            }
        }
    }
}
