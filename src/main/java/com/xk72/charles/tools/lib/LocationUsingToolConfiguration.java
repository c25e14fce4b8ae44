package com.xk72.charles.tools.lib;

import com.xk72.net.RewriteTool;

import java.util.Collection;

/** A tool configuration that applies to a list of location patterns. */
public interface LocationUsingToolConfiguration {
    /**
     * Each entry carries a location and an enabled flag.
     */
    Collection<? extends RewriteTool> getUsedLocations();
}
