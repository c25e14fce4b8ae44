package com.xk72.charles.config;

/** A built-in preset; it can be chosen but not deleted. */
public class ThrottlingConfiguration$PermanentThrottlePreset extends ThrottlingConfiguration$ThrottlePreset {
    /**
     * Adds no state; being this subclass is the only thing that marks a preset as built-in.
     */
    public ThrottlingConfiguration$PermanentThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int latency, int mtu) {
        super(name, bandwidthDown, bandwidthUp, latency, mtu);
    }
}
