package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

/**
 * Applies one batch of hits to the results tree, then refreshes the status label from the model's
 * count read after the add.
 */
final class ModelEventRunnable implements Runnable {
    private ModelNode firstNode;
    private ModelNode secondNode;
    private AdvancedFindDialog dialog;

    ModelEventRunnable(AdvancedFindDialog dialog, ModelNode firstNode, ModelNode secondNode) {
        this.dialog = dialog;
        this.firstNode = firstNode;
        this.secondNode = secondNode;
    }

    @Override
    public final void run() {
        dialog.hitsTreeModel.addBetween(this.firstNode, this.secondNode);
        long count = dialog.hitsTreeModel.getCount();
        dialog.statusLabel.setText("显示 " + com.xk72.charles.lib.EncodingFactory.getNumberFormat().format(count) + " 个结果");
    }
}
