/*
 * Stored breakpoint rule. It holds a location to match, an optional scheme that BreakpointsFilter
 * compares with the request method, and flags for pausing on the request, the response or both.
 * New rules start enabled; the no-argument constructor leaves both flags false. The deprecated
 * pattern constructor and setPattern turn a pattern string into a Location. getPattern always
 * returns null, so only location carries the match.
 */
package com.xk72.charles.tools.breakpoints;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.lib.Enableable;
import com.xk72.net.Location;
import com.xk72.net.RewriteTool;
import com.xk72.util.ConfigBean;
import com.xk72.util.Persistent;

@ConfigBean @Persistent @XStreamAlias("breakpoint")
public class BreakpointsTool$BreakpointsConfiguration$Breakpoint implements Enableable, RewriteTool, Cloneable {

	public BreakpointsTool$BreakpointsConfiguration$Breakpoint() { }

    public BreakpointsTool$BreakpointsConfiguration$Breakpoint(Location location, String scheme, boolean request, boolean response) {
		this.location = location;
		this.scheme = scheme;
		this.请求 = request;
		this.response = response;
	}

	@Deprecated
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint(String pattern, String scheme, boolean request, boolean response) {
        setPattern(pattern);
		this.scheme = scheme;
        this.请求 = request;
        this.response = response;
    }

    @Override
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint clone() {
    	try {
    		// Object.clone makes a shallow copy, so the clone shares the same Location instance.
    		return (BreakpointsTool$BreakpointsConfiguration$Breakpoint) super.clone();
    	} catch (CloneNotSupportedException x) {
    		return null;
    	}
    }

	@Deprecated
	public String getPattern() {
		return null;
	}
	@Deprecated
	public void setPattern(String pattern) {
		// A null pattern leaves the current location as it is.
		if (pattern != null) {
			location = new Location(pattern);
		}
	}

	public boolean isRequest() {
        return 请求;
    }
    public void setRequest(boolean request) {
        this.请求 = request;
    }
    public boolean isResponse() {
        return response;
    }
    public void setResponse(boolean response) {
        this.response = response;
    }
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
	public String getScheme() {
		return scheme;
	}
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	private Location location;
	private String scheme;
    /**
     * 请求 holds the flag read by isRequest and written by setRequest.
     */
    private boolean 请求, response;
    private boolean enabled = true;

	@Override
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
}
