package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Cancel: the edits are dropped and the proxy goes on with the request or response as it was. */
final class CancelAction implements ActionListener {
    private final BreakpointViewPanel panel;

    CancelAction(BreakpointViewPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Breakpoint breakpoint = panel.getBreakpoint();
        if (breakpoint != null) {
            synchronized (breakpoint) {
                breakpoint.setEdited(true);
                breakpoint.setChanged(true);
                breakpoint.notifyAll();
            }
        }
    }
}
