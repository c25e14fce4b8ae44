package com.xk72.charles.model;

import java.util.EventObject;

/**
 * A change in the model. The source is the node whose child list changed (or the changed node
 * itself); the subject is the node added, removed or changed.
 */
public class ModelEvent extends EventObject {
    private final ModelNode subject;

    /**
     * For a change, source and subject are the same node.
     */
    public ModelEvent(ModelNode source, ModelNode subject) {
        super(source);
        this.subject = subject;
    }

    public ModelNode getSubject() {
        return subject;
    }
}
