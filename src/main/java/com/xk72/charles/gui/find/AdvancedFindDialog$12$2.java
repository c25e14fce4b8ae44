package com.xk72.charles.gui.find;

import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Context-menu action that removes the selected result rows from the hits tree and refreshes the
 * count.
 */
class AdvancedFindDialog$12$2 extends AbstractAction {
    final ResultsMouseListener listener;

    AdvancedFindDialog$12$2(ResultsMouseListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        TreePath[] selectionPaths;
        // Throws a NullPointerException when nothing is selected, and every selected path must
        // have a parent, so the root cannot be part of the selection.
        TreePath[] paths = selectionPaths = this.listener.dialog.tree.getSelectionPaths();
        int length = selectionPaths.length;

        for (int i = 0; i < length; ++i) {
            TreePath path = paths[i];
            ModelNode parent = (ModelNode) path.getParentPath().getLastPathComponent();
            ModelNode node = (ModelNode) path.getLastPathComponent();
            this.listener.dialog.hitsTreeModel.remove(parent, node);
            // The status label is rewritten inside the loop, so it ends up showing the count after
            // the last removal.
            long hitCount = this.listener.dialog.hitsTreeModel.getHitCount();
            this.listener.dialog.statusLabel.setText("显示 " + EncodingFactory.getNumberFormat().format(hitCount) + " 个结果");
        }

    }
}
