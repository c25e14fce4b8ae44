package com.xk72.charles.gui.session.navigation;

import com.xk72.charles.model.ModelFilter;

/** The model of a sequence view: transactions in the order they started. */
public interface SequenceNavigator {
    /**
     * Sets the filter the sequence view applies.
     */
    void setFilter(ModelFilter filter);

    /** Only the latest transactions are shown; 0 shows all. */
    void setMaxTransactions(int max);
}
