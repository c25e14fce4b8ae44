/*
 * Prunes the whole tree containing the selection, down to the selected nodes and their ancestors.
 * It walks every node below the root in breadth-first order and removes any node that is neither a
 * selected node nor an ancestor of one. Unlike ClearOthersAction, this reaches all levels, not
 * just the selected nodes' siblings.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;

public class ClearOthersSequenceAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public ClearOthersSequenceAction(ModelNode[] modelNodes)
    {
        super("清除其他");

        this.nodes = modelNodes;
    }

    public ClearOthersSequenceAction(ModelNode modelNode)
    {
        this(new ModelNode[] {modelNode});
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // An empty selection gives no root to start from, so nothing is done.
        if (nodes.length == 0)
            return;
        
        // The root is found from the first node only, so the search covers just that node's tree.
        ModelNode root = nodes[0];
        while (root.getParent() != null)
            root = root.getParent();

        LinkedList<ModelNode> candidates = new LinkedList<>();
        candidates.addAll(root.getChildren());
        KEEP_CHILDREN:
        while (!candidates.isEmpty())
        {
            ModelNode node = candidates.pop();
            // Children are queued before the keep-or-remove decision, so descendants of a removed
            // node are still visited. Children of a selected node are also visited, and they are
            // removed unless they lie on some selected node's ancestor chain.
            candidates.addAll(node.getChildren());

            for (int j = 0; j < nodes.length; j++)
            {
                ModelNode selectedNode = nodes[j];
                while (selectedNode != null)
                {
                    if (node == selectedNode)
                        continue KEEP_CHILDREN;
                    selectedNode = selectedNode.getParent();
                }
            }

            node.remove();
        }
    }
}
