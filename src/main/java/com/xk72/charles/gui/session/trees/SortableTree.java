package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

import javax.swing.JTree;

/** The structure tree: the children of each node can be put in another order. */
public class SortableTree extends JTree {
    private final StructureTreeModel model;

    public SortableTree(StructureTreeModel model) {
        super(model);
        this.model = model;
    }

    /**
     * The order is kept in the model, and setting it rebuilds only that node's children.
     */
    public Comparator<ModelNode> getComparator(ModelNode node) {
        return model.getComparator(node);
    }

    public void setComparator(ModelNode node, Comparator<ModelNode> comparator) {
        model.setComparator(node, comparator);
    }
}
