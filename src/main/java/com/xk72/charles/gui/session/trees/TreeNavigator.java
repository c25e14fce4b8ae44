package com.xk72.charles.gui.session.trees;

/** The structure navigator: hosts, paths and transactions as a tree. */
public class TreeNavigator extends ModelTree {
    public TreeNavigator(StructureTreeModel model) {
        // The sortable tree uses the same model, so the comparators set through it belong to the
        // model.
        super(model, new SortableTree(model));
    }
}
