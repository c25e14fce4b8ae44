/*
 * Swing action that expands a fixed set of tree paths through TreePathUtils.setExpanded, with a
 * static check for whether any path ends at a non-leaf node.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreePathUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class ExpandPathAction extends AbstractAction {
   private final JTree tree;
   private final TreePath[] paths;

   /**
    * Reads the selection once, so later changes to the selection don't affect this action.
    */
   public ExpandPathAction(JTree tree) {
      this(tree, tree.getSelectionPaths());
   }

   public ExpandPathAction(JTree tree, TreePath[] paths) {
      super("全部展开");
      this.tree = tree;
      this.paths = paths;
   }

   public void actionPerformed(ActionEvent e) {
      for (TreePath path : this.paths) {
         TreePathUtils.setExpanded(tree, path, true);
      }
   }

   /**
    * Asks the tree model's isLeaf about each path's last node and returns true at the first
    * non-leaf; returns false when there is none or the array is empty.
    */
   public static boolean containsNonLeaf(JTree tree, TreePath[] paths) {
      for (TreePath path : paths) {
         Object node = path.getLastPathComponent();
         if (!tree.getModel().isLeaf(node)) {
            return true;
         }
      }
      return false;
   }
}
