package com.xk72.charles.tools;

import com.xk72.charles.lib.AbstractLocationMatch;
import com.xk72.net.Location;

/** One spoof: a host name (wildcards allowed) and the address it resolves to. */
public class DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof extends AbstractLocationMatch {
    private String name;
    private String address;

    /**
     * Leaves name and address null; getLocation then gives null.
     */
    public DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof() {
    }

    public DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** The host as a location pattern: any protocol, port and path. */
    @Override
    public Location getLocation() {
        // Only the host is set; the null protocol, port and path are the "any" parts.
        return name == null ? null : new Location(null, name, null, null, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // The address is not checked here.
        this.address = address;
    }
}
