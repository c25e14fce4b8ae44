package com.xk72.charles.tools.breakpoints;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/** The list of waiting breakpoints on the left of the breakpoints frame. */
final class BreakpointNavigator {
    private final JList<Breakpoint> list;

    BreakpointNavigator(BreakpointsBuilder builder) {
        // The list reads the builder as its model, so adds and removes show with no further calls.
        list = new JList<>(builder);
        // One selection at a time, as the frame shows one breakpoint.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                Breakpoint point = (Breakpoint) value;
                // Index 1 is labelled as a request, any other index as a response.
                return super.getListCellRendererComponent(l, (point.getIndex() == 1 ? "请求 " : "响应 ") + point, index, selected, focus);
            }
        });
    }

    JComponent getComponent() {
        return list;
    }

    void select(Breakpoint point) {
        list.setSelectedValue(point, true);
    }

    Breakpoint getSelected() {
        return list.getSelectedValue();
    }

    void addSelectionListener(ListSelectionListener listener) {
        list.addListSelectionListener(listener);
    }
}
