package com.xk72.charles.gui.transaction.viewers.lib;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * What a viewer shows: the view itself, an optional row header (line numbers) and an optional
 * column header shown above the view (a table header, or a message panel).
 */
public class ViewerPanel {
    private final Component component;
    private final Component rowHeader;
    private final Component columnHeader;

    public ViewerPanel(Component component) {
        // Without headers; install then clears any header already in the scroll pane.
        this(component, null, null);
    }

    public ViewerPanel(Component component, Component rowHeader) {
        this(component, rowHeader, null);
    }

    public ViewerPanel(Component component, Component rowHeader, Component columnHeader) {
        this.component = component;
        this.rowHeader = rowHeader;
        this.columnHeader = columnHeader;
    }

    public Component getComponent() {
        return component;
    }

    /** The row header beside the view, e.g. line numbers; null when none. */
    public Component getTitle() {
        return rowHeader;
    }

    public Component getColumnHeader() {
        return columnHeader;
    }

    /** Puts the view with its headers into the scroll pane. */
    public void install(JScrollPane scrollPane) {
        scrollPane.setViewportView(component);
        // Null headers are set too, so headers from a panel shown before in the same scroll pane
        // are removed.
        scrollPane.setRowHeaderView(rowHeader);
        scrollPane.setColumnHeaderView(columnHeader);
    }
}
