package com.xk72.charles.config;

import com.xk72.proxy.ProxyEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Upstream proxies by protocol key ("http", "https", "socks"). */
public class ExternalProxyConfiguration extends AbstractConfiguration {
    private boolean enabled;
    private Map<String, ProxyEntry> configurations = new HashMap<>();
    private List<String> bypassDomains = new ArrayList<>();
    private boolean alwaysBypassLocalhost = true;

    @Override
    public void init() {
        // Collections left null are replaced here so the getters and getConfiguration never see a
        // null map or list.
        if (configurations == null) {
            configurations = new HashMap<>();
        }
        if (bypassDomains == null) {
            bypassDomains = new ArrayList<>();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    /** Never null: a protocol with nothing set gives an empty entry. */
    public ProxyEntry getConfiguration(String protocol) {
        ProxyEntry entry = configurations.get(protocol);
        // The empty entry is new on each call and is not stored, so edits to it are lost unless
        // passed back through setConfiguration.
        return entry != null ? entry : new ProxyEntry();
    }

    public void setConfiguration(String protocol, ProxyEntry entry) {
        // A null entry is stored as is; getConfiguration then returns a fresh empty entry for that
        // protocol.
        configurations.put(protocol, entry);
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    public void setBypassDomains(List<String> bypassDomains) {
        // Stored without copying; a null list stays null until init runs.
        this.bypassDomains = bypassDomains;
    }

    public boolean isAlwaysBypassLocalhost() {
        return alwaysBypassLocalhost;
    }

    public void setAlwaysBypassLocalhost(boolean alwaysBypassLocalhost) {
        this.alwaysBypassLocalhost = alwaysBypassLocalhost;
    }
}
