package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A row of the protobuf tree: name, type and value; children are made on first use.
 */
public abstract class ProtobufNode {
    protected final ProtobufNode parent;
    protected final String name;
    /**
     * Null until the first getChildren(), then cached until rebuild().
     */
    private List<ProtobufNode> children;

    protected ProtobufNode(ProtobufNode parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public ProtobufNode getParent() {
        return parent;
    }

    public abstract String getTypeName();

    public String getValueText() {
        return null;
    }

    protected List<ProtobufNode> createChildren() {
        return Collections.emptyList();
    }

    public List<ProtobufNode> getChildren() {
        if (children == null) {
            // Copied so the list can be changed; Collections.emptyList() from the default
            // createChildren() is immutable.
            children = new ArrayList<>(createChildren());
        }
        return children;
    }

    /** Children are made again from the message on next use. */
    public void rebuild() {
        children = null;
    }

    public int getIndex() {
        // -1 for the root. Also -1 for a node made before its parent's rebuild(), since the
        // parent's new list holds new node objects.
        return parent == null ? -1 : parent.getChildren().indexOf(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
