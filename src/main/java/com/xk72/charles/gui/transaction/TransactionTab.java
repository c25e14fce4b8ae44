package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/**
 * A tab of the path and summary views, showing the selected nodes.
 */
public interface TransactionTab {
    Component getComponent();

    String getTitle();

    void setNodes(ModelNode[] nodes);

    void clear();

    boolean isAvailable();
}
