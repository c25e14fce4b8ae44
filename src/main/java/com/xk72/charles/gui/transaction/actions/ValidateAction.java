package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidationDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ValidateAction extends AbstractAction {

    private final ModelNode[] nodes;

    /**
     * A null array makes the action do nothing; elements are passed to the dialog as given.
     */
    public ValidateAction(ModelNode nodes[]) {
        super("验证");
        this.nodes = nodes;
    }

    public ValidateAction(ModelNode node) {
        // Wraps the single node so both constructors share one field.
        this(new ModelNode[]{
                node
        });
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (nodes != null) {
            (new ValidationDialog(nodes)).open();
        }
    }
}
