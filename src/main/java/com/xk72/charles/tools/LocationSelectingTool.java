package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.Location;

/** A tool that applies to locations picked in the session popups. */
public interface LocationSelectingTool extends CharlesTool {
    /** True when the selection changed. */
    boolean selectLocation(Location location);

    /**
     * Like selectLocation, returns true when the selection changed.
     */
    boolean deselectLocation(Location location);

    boolean isSelectedLocation(Location location);
}
