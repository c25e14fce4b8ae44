package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

/** A button of the breakpoint panel: marks the shown breakpoint and wakes the proxy thread waiting on it. */
abstract class BreakpointDecision implements ActionListener {
    private final BreakpointViewPanel panel;
    private final Consumer<Breakpoint> decision;

    BreakpointDecision(BreakpointViewPanel panel, Consumer<Breakpoint> decision) {
        this.panel = panel;
        this.decision = decision;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Breakpoint breakpoint = panel.getBreakpoint();
        // With no breakpoint shown, the click does nothing.
        if (breakpoint != null) {
            // notifyAll needs the breakpoint's monitor; the decision and the changed flag are set
            // under it, so the woken thread sees both.
            synchronized (breakpoint) {
                decision.accept(breakpoint);
                breakpoint.setChanged(true);
                breakpoint.notifyAll();
            }
        }
    }
}
