package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

/** One Map Local mapping: requests matching the source are answered from the local file or directory. */
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping implements RewriteTool, Cloneable {
    private Location sourceLocation;
    private String dest;
    private boolean caseSensitive = true;
    private boolean enabled = true;

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
    }

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location sourceLocation, String dest) {
        this.sourceLocation = sourceLocation;
        this.dest = dest;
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

    /** The local file or directory. */
    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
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
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
        try {
            return (MapLocalTool$MapLocalConfiguration$MapLocalMapping) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
