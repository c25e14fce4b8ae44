package com.xk72.charles.tools.breakpoints;

/** Abort: the request or response is dropped; the proxy ends the exchange with an error. */
final class RuleMatch extends BreakpointDecision {

    RuleMatch(BreakpointViewPanel panel) {
        // Abort is recorded as the breakpoint's resolved flag.
        super(panel, breakpoint -> breakpoint.setResolved(true));
    }
}
