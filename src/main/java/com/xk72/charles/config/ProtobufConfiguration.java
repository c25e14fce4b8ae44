package com.xk72.charles.config;

public class ProtobufConfiguration extends AbstractConfiguration {
    private boolean cacheDescriptors = true;
    /** How long a descriptor fetched by heuristic stays cached, in milliseconds. */
    private long heuristicTTL = 3600000L;

    public boolean isCacheDescriptors() {
        return cacheDescriptors;
    }

    public void setCacheDescriptors(boolean cacheDescriptors) {
        this.cacheDescriptors = cacheDescriptors;
    }

    /**
     * The default 3600000 ms is 60 × 60 × 1000, one hour. The setter accepts any value, zero and
     * negatives included.
     */
    public long getHeuristicTTL() {
        return heuristicTTL;
    }

    public void setHeuristicTTL(long heuristicTTL) {
        this.heuristicTTL = heuristicTTL;
    }
}
