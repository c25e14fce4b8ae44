package com.xk72.charles.lib;

import com.xk72.net.Location;

/** A plain location pattern that can be switched off: an entry of a location list. */
public class DefaultLocationMatch extends AbstractLocationMatch {
    private Location location;

    public DefaultLocationMatch() {
    }

    public DefaultLocationMatch(Location location) {
        // The location may be null; toString() then shows "null".
        this.location = location;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }
}
