package com.xk72.charles.tools.breakpoints;

import javax.swing.AbstractListModel;

import java.util.ArrayList;
import java.util.List;

/** The breakpoints waiting in the frame, in the order they were hit. */
final class BreakpointsBuilder extends AbstractListModel<Breakpoint> {
    private final List<Breakpoint> breakpoints = new ArrayList<>();

    void add(Breakpoint breakpoint) {
        // Appending keeps hit order; the list is told of one new row at the end.
        breakpoints.add(breakpoint);
        fireIntervalAdded(this, breakpoints.size() - 1, breakpoints.size() - 1);
    }

    void remove(Breakpoint breakpoint) {
        // Found by equals, and only the first equal entry goes; an absent breakpoint is ignored
        // and no event fires.
        int index = breakpoints.indexOf(breakpoint);
        if (index >= 0) {
            breakpoints.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    int size() {
        return breakpoints.size();
    }

    boolean isEmpty() {
        return breakpoints.isEmpty();
    }

    @Override
    public int getSize() {
        return breakpoints.size();
    }

    @Override
    public Breakpoint getElementAt(int index) {
        return breakpoints.get(index);
    }
}
