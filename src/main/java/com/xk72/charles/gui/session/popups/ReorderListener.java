package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.session.trees.SortableTree;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** Sorts the children of a node in the structure tree by the chosen order (or back to none). */
final class ReorderListener implements ItemListener {
    private final SortableTree tree;
    private final ModelNode node;
    private final ModelNodeComparator comparator;

    ReorderListener(AbstractModelNodePopupMenu menu, SortableTree tree, ModelNode node, ModelNodeComparator comparator) {
        this.tree = tree;
        this.node = node;
        this.comparator = comparator;
    }

    /**
     * Selecting installs this comparator for this node's children. Deselecting passes null, which
     * restores unsorted order.
     */
    public void itemStateChanged(ItemEvent e) {
        tree.setComparator(node, e.getStateChange() == ItemEvent.SELECTED ? comparator.getComparator() : null);
    }
}
