/*
 * Removes the siblings of each given node while keeping any sibling that is a selected node or an
 * ancestor of one. Only the children of each selected node's parent are examined; other parts of
 * the tree are not touched.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

public class ClearOthersAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public ClearOthersAction(ModelNode[] modelNodes)
    {
        super("清除其他");

        this.nodes = modelNodes;
    }

    public ClearOthersAction(ModelNode modelNode)
    {
        this(new ModelNode[] {modelNode});
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            ModelNode node = nodes[i];
            // Each node must have a parent, since its children are read without a null check.
            ModelNode parent = node.getParent();

            // Iterating over a copy means removals inside the loop cannot disturb the iteration.
            List<ModelNode> children = new ArrayList<>(parent.getChildren());
            KEEP_CHILDREN:
            for (ModelNode iterNode : children)
            {
                for (int j = 0; j < nodes.length; j++)
                {
                    ModelNode selectedNode = nodes[j];
                    // Walks from each selected node up to the root. A sibling on any of these
                    // chains is skipped, so selecting node c under B keeps c, and keeps B wherever
                    // B appears as a sibling.
                    while (selectedNode != null)
                    {
                        if (iterNode == selectedNode)
                            continue KEEP_CHILDREN;
                        selectedNode = selectedNode.getParent();
                    }
                }

                iterNode.remove();
            }
        }
    }
}
