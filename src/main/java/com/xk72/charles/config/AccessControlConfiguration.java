package com.xk72.charles.config;

import com.xk72.charles.lib.IPRange;

import java.util.ArrayList;
import java.util.List;

public class AccessControlConfiguration extends AbstractConfiguration {
    /** Warn when a client outside the ranges is refused. */
    private boolean warn = true;
    private List<IPRange> ipRanges = new ArrayList<>();

    @Override
    public void init() {
        // Loading skips the field initializer, so a file without the list leaves it null.
        if (ipRanges == null) {
            ipRanges = new ArrayList<>();
        }
    }

    public boolean isWarn() {
        return warn;
    }

    public void setWarn(boolean warn) {
        this.warn = warn;
    }

    public List<IPRange> getIpRanges() {
        return ipRanges;
    }

    /**
     * The list is stored as given, not copied. No event fires when the old and new lists are equal
     * by content.
     */
    public void setIpRanges(List<IPRange> ipRanges) {
        List<IPRange> old = this.ipRanges;
        this.ipRanges = ipRanges;
        firePropertyChange("ipRanges", old, ipRanges);
    }
}
