package com.xk72.charles.gui.transaction.viewers.lib;

/** The top of a viewer tree. */
public class RootViewerNode extends ViewerNode {
    public RootViewerNode(String title, Object value) {
        // No parent, so a root is never editable and never renamed.
        super(null, title, value);
    }
}
