/*
 * Removes each given model node from its model when the action fires, whether it was built from
 * one node or an array.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearAction extends AbstractAction
{
    private final ModelNode[] nodes;

    public ClearAction(ModelNode[] modelNodes)
    {
        super("清除");

        this.nodes = modelNodes;
    }

    public ClearAction(ModelNode modelNode)
    {
        this(new ModelNode[] {modelNode});
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        for (ModelNode node : nodes)
        {
            node.remove();
        }
    }
}
