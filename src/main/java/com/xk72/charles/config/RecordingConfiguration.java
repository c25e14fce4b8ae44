package com.xk72.charles.config;

/**
 * Unlimited is 0 for limit and maxTransactions but -1 for maxWebSocketMessages; none of the
 * setters checks the range.
 */
public class RecordingConfiguration extends AbstractConfiguration {
    /** Body size limit in MB; 0 means none. */
    private int limit;
    /** 0 means unlimited. */
    private int maxTransactions;
    /** -1 means unlimited. */
    private int maxWebSocketMessages = -1;
    private LocationPatternConfiguration ignoreHosts = new LocationPatternConfiguration();
    private LocationPatternConfiguration includeHosts = new LocationPatternConfiguration();

    @Override
    public void init() {
        // Each null list is replaced before initPatterns runs on it, because initPatterns would
        // otherwise be called on null.
        if (ignoreHosts == null) {
            ignoreHosts = new LocationPatternConfiguration();
        }
        ignoreHosts.initPatterns();
        if (includeHosts == null) {
            includeHosts = new LocationPatternConfiguration();
        }
        includeHosts.initPatterns();
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMaxTransactions() {
        return maxTransactions;
    }

    public void setMaxTransactions(int maxTransactions) {
        this.maxTransactions = maxTransactions;
    }

    public int getMaxWebSocketMessages() {
        return maxWebSocketMessages;
    }

    public void setMaxWebSocketMessages(int maxWebSocketMessages) {
        this.maxWebSocketMessages = maxWebSocketMessages;
    }

    public LocationPatternConfiguration getIgnoreHosts() {
        return ignoreHosts;
    }

    /**
     * Fires only when the object is replaced; edits made through
     * getIgnoreHosts().addLocationPattern fire nothing.
     */
    public void setIgnoreHosts(LocationPatternConfiguration ignoreHosts) {
        LocationPatternConfiguration old = this.ignoreHosts;
        this.ignoreHosts = ignoreHosts;
        firePropertyChange("ignoreHosts", old, ignoreHosts);
    }

    public LocationPatternConfiguration getIncludeHosts() {
        return includeHosts;
    }

    public void setIncludeHosts(LocationPatternConfiguration includeHosts) {
        LocationPatternConfiguration old = this.includeHosts;
        this.includeHosts = includeHosts;
        firePropertyChange("includeHosts", old, includeHosts);
    }
}
