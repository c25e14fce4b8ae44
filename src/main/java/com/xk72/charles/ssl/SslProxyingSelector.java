package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;

/** Whether SSL proxying applies to a location, and switching it on or off for one location. */
public class SslProxyingSelector {
    private final ProxyConfiguration configuration;

    public SslProxyingSelector() {
        this(CharlesContext.getInstance().getConfiguration().getProxyConfiguration());
    }

    public SslProxyingSelector(ProxyConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Matched by an enabled include location and by no enabled exclude location. */
    public boolean isSelectedLocation(Location location) {
        return LocationMatcher.matches(location, configuration.getSSLLocations().getLocationPatterns())
                && !LocationMatcher.matches(location, configuration.getSSLExcludeLocations().getLocationPatterns());
    }

    /**
     * Removes an exact exclude first, so the check below sees only the includes. Otherwise the
     * location would stay excluded even after an include was added.
     */
    public void selectLocation(Location location) {
        // Drops the path, so a request such as host:443/a/b selects the pattern host:443.
        location = hostOf(location);
        LocationPatternConfiguration excludes = configuration.getSSLExcludeLocations();
        RewriteTool exclude = LocationMatcher.findExactMatch(location, excludes.getLocationPatterns());
        if (exclude != null) {
            excludes.removeLocationPattern(exclude);
            // Setting the configuration back is how the change is recorded; the pattern lists are
            // changed in place.
            configuration.setSSLExcludeLocations(excludes);
        }
        if (!isSelectedLocation(location)) {
            LocationPatternConfiguration includes = configuration.getSSLLocations();
            RewriteTool include = LocationMatcher.findExactMatch(location, includes.getLocationPatterns());
            // An exact include that was switched off is switched on again instead of being added
            // twice.
            if (include != null) {
                include.setEnabled(true);
            } else {
                includes.addLocationPattern(new DefaultLocationMatch(location));
            }
            configuration.setSSLLocations(includes);
        }
    }

    /**
     * Removes an exact include. If a wider include, such as *.example.com, still covers the
     * location, an exclude is added for it.
     */
    public void deselectLocation(Location location) {
        location = hostOf(location);
        LocationPatternConfiguration includes = configuration.getSSLLocations();
        RewriteTool include = LocationMatcher.findExactMatch(location, includes.getLocationPatterns());
        if (include != null) {
            includes.removeLocationPattern(include);
            configuration.setSSLLocations(includes);
        }
        // Still covered by a wider include pattern: exclude this location explicitly.
        if (isSelectedLocation(location)) {
            LocationPatternConfiguration excludes = configuration.getSSLExcludeLocations();
            excludes.addLocationPattern(new DefaultLocationMatch(location));
            configuration.setSSLExcludeLocations(excludes);
        }
    }

    /** The decision is made on the CONNECT, which has no path: a location is kept as its host and port. */
    private static Location hostOf(Location location) {
        return new Location(location.getProtocol(), location.getHost(), location.getPort(), null, null);
    }
}
