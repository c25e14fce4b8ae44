package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the nodes in another navigator: the navigator's listeners receive this action as the
 * event source, with the target navigator's title as the command.
 */
public abstract class AbstractSwitchNavigatorAction extends AbstractAction {
    private final ModelNode[] nodes;
    private final NavigatorContext<?> context;

    protected AbstractSwitchNavigatorAction(String name, ModelNode node, NavigatorContext<?> context) {
        // A single node is wrapped in a one-element array.
        this(name, new ModelNode[]{node}, context);
    }

    protected AbstractSwitchNavigatorAction(String name, ModelNode[] nodes, NavigatorContext<?> context) {
        super(name);
        // The array is kept and returned as given, not copied.
        this.nodes = nodes;
        this.context = context;
    }

    public ModelNode[] getNodes() {
        return nodes;
    }

    /** The title of the navigator to switch to. */
    protected abstract String actionCommand();

    public void actionPerformed(ActionEvent e) {
        // The incoming event is not passed on. Listeners get a new event with this action as its
        // source, so they can read getNodes.
        context.fireNavigatorEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand()));
    }
}
