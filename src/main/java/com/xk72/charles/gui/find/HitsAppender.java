package com.xk72.charles.gui.find;

import java.util.List;

/** Adds one batch of hits to the results tree on the event thread. */
final class HitsAppender implements Runnable {
    private final SearchController controller;
    private final List<ModelNodeHit> hits;

    HitsAppender(SearchController controller, List<ModelNodeHit> hits) {
        this.controller = controller;
        this.hits = hits;
    }

    public void run() {
        // Must run on the event thread, since it changes the tree model the results tree shows.
        controller.dialog.hitsTreeModel.add(hits);
        // Shows the running total across all batches, not this batch's size.
        controller.dialog.statusLabel.setText("显示 " + com.xk72.charles.lib.EncodingFactory.getNumberFormat().format(controller.dialog.hitsTreeModel.getHitCount()) + " 个结果");
    }
}
