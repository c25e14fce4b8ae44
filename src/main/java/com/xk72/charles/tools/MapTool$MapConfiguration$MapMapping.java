package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

/** One Map Remote mapping: requests matching the source go to the destination. */
public class MapTool$MapConfiguration$MapMapping implements RewriteTool, Cloneable {
    private Location sourceLocation;
    private Location destLocation;
    private boolean preserveHostHeader;
    private boolean enabled = true;

    public MapTool$MapConfiguration$MapMapping() {
    }

    public MapTool$MapConfiguration$MapMapping(Location sourceLocation, Location destLocation) {
        this.sourceLocation = sourceLocation;
        this.destLocation = destLocation;
    }

    @Override
    public Location getLocation() {
        return sourceLocation;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public Location getDestLocation() {
        return destLocation;
    }

    public void setDestLocation(Location destLocation) {
        this.destLocation = destLocation;
    }

    /** Whether the request keeps its Host header instead of naming the destination host. */
    public boolean isPreserveHostHeader() {
        return preserveHostHeader;
    }

    public void setPreserveHostHeader(boolean preserveHostHeader) {
        this.preserveHostHeader = preserveHostHeader;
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
    public MapTool$MapConfiguration$MapMapping clone() {
        try {
            return (MapTool$MapConfiguration$MapMapping) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
