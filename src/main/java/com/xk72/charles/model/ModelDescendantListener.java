package com.xk72.charles.model;

import java.util.EventListener;

/** Told of every node added, removed or changed anywhere below the node it is added to. */
public interface ModelDescendantListener extends EventListener {
    /**
     * Not called for a change to the node it is added to; see ModelNode.fire.
     */
    void modelDescendantAdded(ModelEvent event);

    void modelDescendantRemoved(ModelEvent event);

    void modelDescendantChanged(ModelEvent event);
}
