package com.xk72.charles.lib;

import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

/** A plain location pattern that can be switched off: an entry of a location list. */
public class DefaultLocationMatch implements RewriteTool {
    private Location location;
    private boolean enabled = true;

    public DefaultLocationMatch() {
    }

    public DefaultLocationMatch(Location location) {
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
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }
}
