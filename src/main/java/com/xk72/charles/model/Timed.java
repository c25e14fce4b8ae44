package com.xk72.charles.model;

import java.util.Date;

/** A node with a start time: a transaction, or a path with the earliest start below it. */
public interface Timed {
    /**
     * Null when not known. A path with nothing timed below it returns null.
     */
    Date getStartTime();
}
