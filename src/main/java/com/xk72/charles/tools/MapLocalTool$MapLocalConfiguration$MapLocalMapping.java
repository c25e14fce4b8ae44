package com.xk72.charles.tools;

import com.xk72.net.Location;

/** One Map Local mapping: requests matching the source are answered from the local file or directory. */
public class MapLocalTool$MapLocalConfiguration$MapLocalMapping extends SourceLocationMapping {
    private String dest;
    /**
     * New mappings start case sensitive.
     */
    private boolean caseSensitive = true;

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
    }

    public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location sourceLocation, String dest) {
        super(sourceLocation);
        // dest may be null, because MapLocalTool.newMapping creates mappings without one.
        this.dest = dest;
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
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping clone() {
        // Narrows the return type so callers need no cast.
        return (MapLocalTool$MapLocalConfiguration$MapLocalMapping) super.clone();
    }
}
