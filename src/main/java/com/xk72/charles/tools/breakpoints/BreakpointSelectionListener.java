package com.xk72.charles.tools.breakpoints;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Shows the selected breakpoint; when the shown one is released the next waiting one is selected. */
final class BreakpointSelectionListener implements ListSelectionListener {
    private final BreakpointsFrame frame;

    BreakpointSelectionListener(BreakpointsFrame frame) {
        this.frame = frame;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Only the last event of a selection change is handled.
        if (e.getValueIsAdjusting()) {
            return;
        }
        Breakpoint point = frame.sequenceNav.getSelected();
        if (point != null) {
            frame.showBreakpoint(point);
        } else if (!frame.builder.isEmpty()) {
            frame.sequenceNav.select(frame.builder.getElementAt(0));
        } else {
            // No breakpoints wait: the view is emptied.
            frame.clear();
        }
    }
}
