package com.xk72.charles.config;

/** A named setting the user saved. */
public class ThrottlingConfiguration$ThrottlePreset extends ThrottlingConfiguration$ThrottleSetting {
    private String name;

    /**
     * Leaves name null, so toString returns null until setName is called.
     */
    public ThrottlingConfiguration$ThrottlePreset() {
    }

    public ThrottlingConfiguration$ThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int latency, int mtu) {
        super(bandwidthDown, bandwidthUp, latency, mtu);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
