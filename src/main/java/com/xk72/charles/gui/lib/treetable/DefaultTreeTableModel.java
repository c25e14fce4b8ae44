package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.TreeNode;

/**
 * Tree table over TreeNodes; DefaultTreeTableNode supplies the column values.
 */
public class DefaultTreeTableModel extends AbstractTreeTableModel {
    public DefaultTreeTableModel(TreeNode root) {
        super(root);
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((TreeNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((TreeNode) parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return ((TreeNode) parent).getIndex((TreeNode) child);
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (node instanceof DefaultTreeTableNode) {
            return ((DefaultTreeTableNode) node).getValueAt(column);
        }
        return column == 0 ? node : null;
    }

    /** The node's values changed. */
    public void nodeChanged(TreeNode node) {
        TreeNode parent = node.getParent();
        if (parent == null) {
            fireTreeNodesChanged(this, pathTo(node), null, null);
        } else {
            fireTreeNodesChanged(this, pathTo(parent), new int[]{parent.getIndex(node)}, new Object[]{node});
        }
    }

    /** The node's children changed in any way. */
    public void structureChanged(TreeNode node) {
        fireTreeStructureChanged(this, pathTo(node), null, null);
    }

    /** The children, now under the last node of the path, were inserted. */
    public void nodesInserted(Object[] parentPath, Object[] children) {
        TreeNode parent = (TreeNode) parentPath[parentPath.length - 1];
        int[] indices = new int[children.length];
        for (int i = 0; i < children.length; i++) {
            indices[i] = parent.getIndex((TreeNode) children[i]);
        }
        fireTreeNodesInserted(this, parentPath, indices, children);
    }

    /** The children were removed from the given indices under the last node of the path. */
    public void nodesRemoved(Object[] parentPath, int[] indices, Object[] children) {
        fireTreeNodesRemoved(this, parentPath, indices, children);
    }

    private static Object[] pathTo(TreeNode node) {
        int depth = 0;
        for (TreeNode n = node; n != null; n = n.getParent()) {
            depth++;
        }
        Object[] path = new Object[depth];
        for (TreeNode n = node; n != null; n = n.getParent()) {
            path[--depth] = n;
        }
        return path;
    }
}
