package com.xk72.charles.gui.session.trees;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/** A tree showing the transactions in sequence; new ones scroll into view when asked. */
public class SequenceTree extends ModelTree {
    public SequenceTree(SequenceTreeModel model) {
        super(model, new JTree());
        // Turns off the root handles that ModelTree switches on.
        tree.setShowsRootHandles(false);
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesInserted(TreeModelEvent e) {
                if (model.getHost() != null && model.getHost().isAutoScroll()) {
                    // Scrolls to the last row whichever node was inserted, and only while the host
                    // asks for auto-scroll.
                    int rows = tree.getRowCount();
                    if (rows > 0) {
                        tree.scrollRowToVisible(rows - 1);
                    }
                }
            }

            // The other model events need no scrolling.
            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
            }

            public void treeStructureChanged(TreeModelEvent e) {
            }
        });
    }
}
