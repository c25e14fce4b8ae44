package com.xk72.charles.model;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/** Orders by start time; a missing start time sorts first. */
public class TransactionStartComparator implements Comparator<Timed>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Timed first, Timed second) {
        Date a = first.getStartTime();
        Date b = second.getStartTime();
        if (a == null || b == null) {
            // Two missing times compare equal; one missing time sorts before any time that is
            // present.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
