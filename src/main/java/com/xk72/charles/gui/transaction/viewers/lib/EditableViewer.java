package com.xk72.charles.gui.transaction.viewers.lib;

/** A node whose title (e.g. an object key) can be edited. */
public interface EditableViewer {
    /**
     * Whether setTitle may change this node's title.
     */
    boolean canEdit();

    void setTitle(String title);
}
