package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/**
 * An editable request or response panel, as used by the breakpoint and compose views.
 */
public interface TransactionEditor {
    Component getComponent();

    String getTitle();

    void setNodes(ModelNode[] nodes);

    /**
     * Whether the current edits are valid input for applyChanges.
     */
    boolean isInputValid();

    void applyChanges();
}
