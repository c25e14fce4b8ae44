package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.lib.AbstractEnabledToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;
import java.util.List;

public class BreakpointsTool$BreakpointsConfiguration extends AbstractEnabledToolConfiguration {
    private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = new ArrayList<>();

    @Override
    public void init() {
        super.init();
        // XML without the breakpoints element leaves the list null.
        breakpoints = orEmpty(breakpoints);
    }

    public List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> getBreakpoints() {
        return breakpoints;
    }

    public void setBreakpoints(List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints) {
        this.breakpoints = breakpoints;
    }

    /**
     * Adds a request and response breakpoint for the location (or re-enables its own disabled one)
     * and switches breakpoints on; false when an enabled breakpoint already covers it.
     */
    public boolean selectLocation(Location location) {
        BreakpointsTool$BreakpointsConfiguration$Breakpoint match = LocationMatcher.findMatch(location, breakpoints, false);
        if (match != null && match.isEnabled()) {
            return false;
        }
        // Only an entry for exactly this location is re-enabled; a disabled wider pattern stays as
        // it is and a new entry is added.
        if (match != null && location.equals(match.getLocation())) {
            match.setEnabled(true);
        } else {
            breakpoints.add(new BreakpointsTool$BreakpointsConfiguration$Breakpoint(location, null, true, true));
        }
        // Adding a breakpoint switches the whole tool on.
        setToolEnabled(true);
        return true;
    }

    /** Removes the breakpoint of exactly this location; false when there is none. */
    public boolean deselectLocation(Location location) {
        BreakpointsTool$BreakpointsConfiguration$Breakpoint match = LocationMatcher.findExactMatch(location, breakpoints);
        // Only an exact entry is removed; a wider pattern that still covers the location stays.
        return match != null && breakpoints.remove(match);
    }
}
