package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

/**
 * Drops the hits under a node removed from the session, then refreshes the status label from the
 * model's count.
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
        dialog.hitsTreeModel.remove(this.firstNode, this.secondNode);
        long count = dialog.hitsTreeModel.getHitCount();
        dialog.statusLabel.setText("显示 " + com.xk72.charles.lib.EncodingFactory.getNumberFormat().format(count) + " 个结果");
    }
}
