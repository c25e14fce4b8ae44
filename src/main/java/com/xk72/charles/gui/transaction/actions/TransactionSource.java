package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

/** The transaction a menu acts on when it is used, e.g. the one a viewer shows. */
public interface TransactionSource {
    /**
     * Callers treat null as "nothing to act on".
     */
    Transaction getTransaction();
}
