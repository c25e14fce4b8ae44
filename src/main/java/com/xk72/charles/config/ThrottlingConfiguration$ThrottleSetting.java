package com.xk72.charles.config;

/**
 * Network conditions to simulate. Bandwidth in kbps (0 = unlimited), latency in ms, MTU in bytes,
 * the rest in percent.
 */
public class ThrottlingConfiguration$ThrottleSetting {
    private double bandwidthDown;
    private double bandwidthUp;
    /**
     * The defaults describe an unimpaired link: full utilisation, reliability, stability and
     * quality, with an MTU of 1500.
     */
    private int utilisationDown = 100;
    private int utilisationUp = 100;
    private int latency;
    private int reliability = 100;
    private int mtu = 1500;
    private int stability = 100;
    private int lowQuality;
    private int highQuality = 100;

    public ThrottlingConfiguration$ThrottleSetting() {
    }

    /**
     * Sets only four fields; the other six keep their defaults, so a copy has to set them
     * separately.
     */
    public ThrottlingConfiguration$ThrottleSetting(double bandwidthDown, double bandwidthUp, int latency, int mtu) {
        this.bandwidthDown = bandwidthDown;
        this.bandwidthUp = bandwidthUp;
        this.latency = latency;
        this.mtu = mtu;
    }

    public double getBandwidthDown() {
        return bandwidthDown;
    }

    /**
     * None of the setters range-checks: negative bandwidth or percentages above 100 are stored as
     * given.
     */
    public void setBandwidthDown(double bandwidthDown) {
        this.bandwidthDown = bandwidthDown;
    }

    public double getBandwidthUp() {
        return bandwidthUp;
    }

    public void setBandwidthUp(double bandwidthUp) {
        this.bandwidthUp = bandwidthUp;
    }

    public int getUtilisationDown() {
        return utilisationDown;
    }

    public void setUtilisationDown(int utilisationDown) {
        this.utilisationDown = utilisationDown;
    }

    public int getUtilisationUp() {
        return utilisationUp;
    }

    public void setUtilisationUp(int utilisationUp) {
        this.utilisationUp = utilisationUp;
    }

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public int getReliability() {
        return reliability;
    }

    public void setReliability(int reliability) {
        this.reliability = reliability;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getStability() {
        return stability;
    }

    public void setStability(int stability) {
        this.stability = stability;
    }

    public int getLowQuality() {
        return lowQuality;
    }

    public void setLowQuality(int lowQuality) {
        this.lowQuality = lowQuality;
    }

    public int getHighQuality() {
        return highQuality;
    }

    public void setHighQuality(int highQuality) {
        this.highQuality = highQuality;
    }
}
