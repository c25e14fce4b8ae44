/*
 * Swing action that collapses a fixed set of tree paths by passing each one to
 * TreePathUtils.setExpanded with false.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreePathUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class CollapsePathAction extends AbstractAction {
   private final JTree tree;
   private final TreePath[] paths;

   /**
    * Reads the tree's selection once, here at construction, so later changes to the selection do
    * not change which paths this action collapses.
    */
   public CollapsePathAction(JTree tree) {
      this(tree, tree.getSelectionPaths());
   }

   public CollapsePathAction(JTree tree, TreePath[] paths) {
      super("全部折叠");
      this.tree = tree;
      this.paths = paths;
   }

   public void actionPerformed(ActionEvent e) {
      for (TreePath path : paths) {
          TreePathUtils.setExpanded(tree, path, false);
      }
   }
}
