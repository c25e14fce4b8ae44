package com.xk72.charles.tools.breakpoints;

/** Cancel: the edits are dropped and the proxy goes on with the request or response as it was. */
final class CancelAction extends BreakpointDecision {

    CancelAction(BreakpointViewPanel panel) {
        // Marks the breakpoint cancelled for the waiting proxy thread.
        super(panel, breakpoint -> breakpoint.setCancelled(true));
    }
}
