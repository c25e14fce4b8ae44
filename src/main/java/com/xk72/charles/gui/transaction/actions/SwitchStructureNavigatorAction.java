/*
 * Menu action that passes one or several nodes, the navigator context and the Show in Structure
 * label to the base navigator-switch action, and answers the base class with the structure command
 * name.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;

public class SwitchStructureNavigatorAction extends AbstractSwitchNavigatorAction {

    private static String structureLabel = "结构";

    public SwitchStructureNavigatorAction(ModelNode node, NavigatorContext<?> context) {
        super("在结构中显示", node, context);
    }

    public SwitchStructureNavigatorAction(ModelNode[] nodes, NavigatorContext<?> context) {
        super("在结构中显示", nodes, context);
    }

    @Override
    protected String actionCommand() {
        return "结构";
    }
}
