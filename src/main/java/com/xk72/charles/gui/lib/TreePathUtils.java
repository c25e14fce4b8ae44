package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Expanding and collapsing whole subtrees.
 */
public final class TreePathUtils {
    private TreePathUtils() {
    }

    /** Expands or collapses the path and every path beneath it. */
    public static void setExpanded(JTree tree, TreePath path, boolean expand) {
        // An unbounded depth reaches every level.
        setExpanded(tree, path, expand, Integer.MAX_VALUE);
    }

    public static void expandAll(JTree tree, boolean expand) {
        expand(tree, expand, Integer.MAX_VALUE);
    }

    /** Expands or collapses the levels below the root, down to the given depth (1 = the root's children). */
    public static void expand(JTree tree, boolean expand, int depth) {
        // An empty model with no root does nothing.
        Object root = tree.getModel().getRoot();
        if (root == null) {
            return;
        }
        TreePath rootPath = new TreePath(root);
        TreeModel model = tree.getModel();
        for (int i = 0; i < model.getChildCount(root); i++) {
            setExpanded(tree, rootPath.pathByAddingChild(model.getChild(root, i)), expand, depth - 1);
        }
        // The root is collapsed only when visible; a hidden root stays expanded so its children
        // remain listed.
        if (expand || tree.isRootVisible()) {
            if (expand) {
                tree.expandPath(rootPath);
            } else {
                tree.collapsePath(rootPath);
            }
        }
    }

    /**
     * Leaves are skipped. depth limits the recursion: children are visited while depth > 0, and a
     * path is expanded while depth >= 0. Depth 1 from expand() expands each root child but none of
     * its descendants. Collapsing ignores depth for the paths it reaches.
     */
    private static void setExpanded(JTree tree, TreePath path, boolean expand, int depth) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        if (model.isLeaf(node)) {
            return;
        }
        if (depth > 0) {
            for (int i = 0; i < model.getChildCount(node); i++) {
                setExpanded(tree, path.pathByAddingChild(model.getChild(node, i)), expand, depth - 1);
            }
        }
        // children first when collapsing is harmless; parents must be expanded for children to show
        if (expand) {
            if (depth >= 0) {
                tree.expandPath(path);
            }
        } else {
            tree.collapsePath(path);
        }
    }

    /** Shows root handles or not and sets the TreeSelectionModel mode. */
    public static void configureTree(JTree tree, boolean showRootHandles, int selectionMode) {
        tree.setShowsRootHandles(showRootHandles);
        tree.getSelectionModel().setSelectionMode(selectionMode);
    }
}
