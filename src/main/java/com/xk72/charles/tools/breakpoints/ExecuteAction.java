package com.xk72.charles.tools.breakpoints;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Execute: the edits go into the transaction and the proxy goes on with it. */
final class ExecuteAction implements ActionListener {
    private final BreakpointViewPanel panel;

    ExecuteAction(BreakpointViewPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing happens without a shown breakpoint or while the edited content is invalid.
        if (panel.getBreakpoint() != null && panel.isValid()) {
            // Saved before resuming, so the proxy goes on with the edits.
            panel.saveChanges();
            panel.resumeTransaction();
        }
    }
}
