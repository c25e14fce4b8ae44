/*
 * Tracks the progress of a search whose hits arrive in batches, possibly from worker threads, so
 * every method is synchronized. startSearch resets the counters. The producer calls
 * addExpectedBatch once per batch before markSearchComplete. Each onHitsReceived call hands its
 * hits to the Swing event thread. The search becomes idle once it is complete and every expected
 * batch has arrived, or once the hit limit is reached, and the status update is then queued.
 */
package com.xk72.charles.gui.find;

import java.util.List;

import javax.swing.SwingUtilities;

final class SearchController implements SearchCallback {
    private FindOptions options;
    private int expectedBatches;
    private int receivedBatches;
    private int totalHits;
    private boolean idle;
    private boolean searchComplete;
    final AdvancedFindDialog dialog;

    SearchController(AdvancedFindDialog dialog) {
        this.dialog = dialog;
        this.expectedBatches = 0;
        this.receivedBatches = 0;
        this.totalHits = 0;
        idle = true;
    }

    @Override
    public final synchronized void startSearch(FindOptions options) {
        // A new search cannot start until the last one finishes, is completed, or hits the limit.
        if (!idle) {
            throw new IllegalStateException("已经在搜索了.");
        }
        this.options = options;
        expectedBatches = 0;
        receivedBatches = 0;
        totalHits = 0;
        idle = false;
        searchComplete = false;
    }

    @Override
    public final synchronized void finishSearch() {
        idle = true;
        searchComplete = true;
        updateStatus();
    }

    @Override
    public final synchronized boolean isIdle() {
        return idle;
    }

    @Override
    public final synchronized void markSearchComplete() {
        // May be called only once per search; any later addExpectedBatch call also throws.
        if (searchComplete) {
            throw new IllegalStateException("搜索阶段已完成");
        }
        searchComplete = true;
        // If every batch has already arrived, no later onHitsReceived call would end the search,
        // so it ends here.
        if (receivedBatches == expectedBatches) {
            idle = true;
            updateStatus();
        }
    }

    @Override
    public final synchronized void addExpectedBatch() {
        if (searchComplete) {
            throw new IllegalStateException("搜索阶段已完成");
        }
        expectedBatches++;
    }

    @Override
    public final synchronized void onHitsReceived(List<ModelNodeHit> hits) {
        // Batches that arrive after the search went idle (finished or over the limit) are dropped.
        if (idle) {
            return;
        }
        // Stop collecting once the result limit has been reached
        if (totalHits < 100000) {
            // The limit is checked before adding, so a batch can push the total past it: 99,990
            // plus a batch of 50 gives 100,040, and all 50 hits are appended.
            totalHits += hits.size();
            SwingUtilities.invokeLater(new HitsAppender(this, hits));
            receivedBatches++;
            if (searchComplete && receivedBatches == expectedBatches) {
                idle = true;
            }
        } else {
            idle = true;
        }
        if (idle) {
            updateStatus();
        }
    }

    private void updateStatus() {
        // The values are read under the lock, so the queued runnable sees the state as of this
        // call.
        FindOptions opts = options;
        int total = totalHits;
        SwingUtilities.invokeLater(new SearchFinishedUpdater(this, opts, total));
    }
}
