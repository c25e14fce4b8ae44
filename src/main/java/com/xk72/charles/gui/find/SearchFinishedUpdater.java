/*
 * Runs on the Swing event thread after a search ends. It records the options and hit count in the
 * dialog's history, sets the status label, and re-enables the dialog's controls.
 */
package com.xk72.charles.gui.find;

final class SearchFinishedUpdater implements Runnable {

    private FindOptions options;
    private int hitCount;
    private SearchController controller;


    SearchFinishedUpdater(SearchController controller, FindOptions options, int hitCount) {
        this.controller = controller;
        this.options = options;
        this.hitCount = hitCount;
    }

    @Override
    public final void run() {
        controller.dialog.saveResultsToHistory(options, hitCount);
        if (hitCount == 0) {
            controller.dialog.statusLabel.setText("未找到结果.");
        } else {
            // The count can exceed 100,000 because the controller checks the limit before adding a
            // batch; the label then reports that only the first 100,000 are shown.
            if (hitCount > 100000) {
                controller.dialog.statusLabel.setText("结果太多, 首先显示 " + com.xk72.charles.lib.EncodingFactory.getNumberFormat().format(100000L) + ".");
            } else {
                controller.dialog.statusLabel.setText("显示 " + com.xk72.charles.lib.EncodingFactory.getNumberFormat().format(hitCount) + " 个结果");
            }

            // Next and previous are enabled only when there are hits to step through.
            controller.dialog.nextButton.setEnabled(true);
            controller.dialog.previousButton.setEnabled(true);
        }
        controller.dialog.findButton.setEnabled(true);
        // Passing null makes the dialog use its parent's cursor again.
        controller.dialog.setCursor(null);
    }
}
