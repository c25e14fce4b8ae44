package com.xk72.charles.tools;

import com.xk72.charles.lib.AbstractLocationMatch;
import com.xk72.net.Location;

/** A mapping of a mapping tool: requests matching the source location are answered another way. */
public abstract class SourceLocationMapping extends AbstractLocationMatch implements Cloneable {
    private Location sourceLocation;

    protected SourceLocationMapping() {
    }

    protected SourceLocationMapping(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    /**
     * Matching goes by the source location, so a mapping matches the requests it answers.
     */
    @Override
    public Location getLocation() {
        return sourceLocation;
    }

    /**
     * The same value as getLocation().
     */
    public Location getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(Location sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    @Override
    public SourceLocationMapping clone() {
        try {
            return (SourceLocationMapping) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected, as this class is Cloneable; rethrown unchecked so clone() declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
