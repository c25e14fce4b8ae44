package com.xk72.charles.tools;

import com.xk72.net.Location;

/** Something offered in the session popups to set up for a location (not necessarily a tool). */
public interface LocationUsingTool {
    /**
     * The name shown for this entry in the session popups.
     */
    String getName();

    void useLocation(Location location);

    boolean isUsingLocation(Location location);
}
