package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node standing for several others in a view (e.g. the hosts out of focus). The contained nodes
 * keep their own parents; a popup on the group acts on them.
 */
public class ModelNodeGroup extends ModelNode {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<ModelNode> contained;

    public ModelNodeGroup(String name, List<? extends ModelNode> contained) {
        this.name = name;
        // The list is copied, so later changes to the caller's list leave the group as it was.
        this.contained = new ArrayList<>(contained);
    }

    public List<ModelNode> getContained() {
        // This is the group's own list, not a copy: changes made through it change what the group
        // acts on.
        return contained;
    }

    @Override
    public String toString() {
        return name;
    }
}
