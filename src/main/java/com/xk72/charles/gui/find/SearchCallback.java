package com.xk72.charles.gui.find;

import java.util.List;

/** Receives a search's hits in batches, from the searching thread. */
interface SearchCallback {
    /**
     * All of these are called on the search thread, not the event thread.
     */
    void startSearch(FindOptions options);

    void finishSearch();

    boolean isIdle();

    void markSearchComplete();

    void addExpectedBatch();

    void onHitsReceived(List<ModelNodeHit> hits);
}
