package com.xk72.charles.config;

public class FocusConfiguration extends AbstractConfiguration {
    private LocationPatternConfiguration hosts = new LocationPatternConfiguration();

    @Override
    public void init() {
        // Replaced before initPatterns is called on it, which would otherwise throw on a null
        // hosts.
        if (hosts == null) {
            hosts = new LocationPatternConfiguration();
        }
        hosts.initPatterns();
    }

    public LocationPatternConfiguration getHosts() {
        return hosts;
    }

    public void setHosts(LocationPatternConfiguration hosts) {
        LocationPatternConfiguration old = this.hosts;
        this.hosts = hosts;
        firePropertyChange("hosts", old, hosts);
    }
}
