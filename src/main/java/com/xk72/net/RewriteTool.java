package com.xk72.net;

/**
 * An item that applies to a location pattern and can be switched off: a selected location, a
 * breakpoint, a mapping. LocationMatcher finds such items for a location.
 */
public interface RewriteTool {

    /**
     * The pattern the item applies to. A null location matches nothing.
     */
    Location getLocation();

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
