package com.xk72.charles.tools;

import com.xk72.net.Location;

/** One Map Remote mapping: requests matching the source go to the destination. */
public class MapTool$MapConfiguration$MapMapping extends SourceLocationMapping {
    private Location destLocation;
    /**
     * Off by default, so a mapped request's Host header names the destination.
     */
    private boolean preserveHostHeader;

    public MapTool$MapConfiguration$MapMapping() {
    }

    public MapTool$MapConfiguration$MapMapping(Location sourceLocation, Location destLocation) {
        super(sourceLocation);
        // destLocation may be null. MapFilter.update skips such mappings.
        this.destLocation = destLocation;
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
    public MapTool$MapConfiguration$MapMapping clone() {
        return (MapTool$MapConfiguration$MapMapping) super.clone();
    }
}
