package com.xk72.charles.model;

import java.util.EventListener;

/** Told of changes to the direct children of the node it is added to, and to the node itself. */
public interface ModelListener extends EventListener {
    void modelChildAdded(ModelEvent event);

    void modelChildRemoved(ModelEvent event);

    /**
     * Also fired after sortChildren and fireChanged on the node itself.
     */
    void modelChanged(ModelEvent event);
}
