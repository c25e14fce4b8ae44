package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.transaction.frames.ViewPanel;
import com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

/** The validation counts (valid, invalid, failed, pending, warnings, errors) of the selected nodes. */
class ValidatorSummaryViewer implements ViewPanel {
    private final SummaryTreeTablePanel panel = new SummaryTreeTablePanel(new ValidatorSummaryPanel());

    ValidatorSummaryViewer(ValidatorSessionFrame frame) {
    }

    void setModelNodes(ModelNode[] nodes) {
        panel.updateNodes(nodes);
    }

    public Component getComponent() {
        return panel.getComponent();
    }

    public boolean canClose() {
        // Closing and disposing are passed on to the summary panel.
        return panel.canClose();
    }

    public void dispose() {
        panel.clear();
    }

    /**
     * Adds no menu actions of its own.
     */
    public void switchActions(MenuActionSource actionSource) {
    }
}
