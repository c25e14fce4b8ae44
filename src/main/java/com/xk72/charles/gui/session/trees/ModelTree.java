package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** A navigator showing session nodes in a tree. */
public class ModelTree extends NavigatorContext<ModelNode> {
    protected final JTree tree;
    private final TreeModel model;

    public ModelTree(TreeModel model, JTree tree) {
        this.model = model;
        this.tree = tree;
        tree.setModel(model);
        // The root is hidden, and root handles let the top-level nodes be collapsed.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setLargeModel(true);
        tree.setCellRenderer(new SessionTreeCellRenderer());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.addTreeSelectionListener(e -> fireSelectionChanged());
        tree.setDragEnabled(true);
        register(tree);
    }

    public JComponent getComponent() {
        return tree;
    }

    public Object getModel() {
        return model;
    }

    public ModelNode[] getSelection() {
        TreePath[] paths = tree.getSelectionPaths();
        // JTree returns null, not an empty array, when nothing is selected.
        if (paths == null) {
            return null;
        }
        List<ModelNode> nodes = new ArrayList<>();
        for (TreePath path : paths) {
            if (path.getLastPathComponent() instanceof ModelNode) {
                nodes.add((ModelNode) path.getLastPathComponent());
            }
        }
        // Null also when no selected item is a ModelNode.
        return nodes.isEmpty() ? null : nodes.toArray(new ModelNode[0]);
    }

    /** The tree path of the node, or null when the tree does not show it. */
    protected TreePath pathOf(ModelNode node) {
        // A model without PathSource can never be navigated to, so selectNodes returns false for
        // it.
        return model instanceof PathSource ? ((PathSource) model).getTreePath(node) : null;
    }

    public boolean selectNode(ModelNode node) {
        return selectNodes(new ModelNode[]{node});
    }

    public boolean selectNodes(ModelNode[] nodes) {
        // Null nodes and nodes without a path are skipped. The current selection is kept unless at
        // least one is found.
        List<TreePath> paths = new ArrayList<>();
        for (ModelNode node : nodes) {
            TreePath path = node != null ? pathOf(node) : null;
            if (path != null) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            return false;
        }
        tree.setSelectionPaths(paths.toArray(new TreePath[0]));
        // Scrolls to the first node found.
        tree.scrollPathToVisible(paths.get(0));
        return true;
    }

    /** A tree model that can give the path of a node. */
    public interface PathSource {
        TreePath getTreePath(ModelNode node);
    }
}
