package com.xk72.charles.config;

import com.xk72.net.RewriteTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An ordered list of location patterns (host, port, path ...) with their enabled flags. */
public class LocationPatternConfiguration extends AbstractConfiguration {
    private List<RewriteTool> locationPatterns = new ArrayList<>();

    public LocationPatternConfiguration() {
    }

    public LocationPatternConfiguration(Collection<? extends RewriteTool> patterns) {
        // Copies the collection, so later changes to patterns do not reach this list; a null
        // collection throws NullPointerException.
        locationPatterns = new ArrayList<>(patterns);
    }

    @Override
    public void init() {
        initPatterns();
    }

    /** Called after loading: an element with no entries is read as null. */
    public void initPatterns() {
        if (locationPatterns == null) {
            locationPatterns = new ArrayList<>();
        }
    }

    public List<RewriteTool> getLocationPatterns() {
        // Repairs a null list first, so callers and the add and remove methods below never get
        // null.
        initPatterns();
        return locationPatterns;
    }

    public void setLocationPatterns(List<RewriteTool> locationPatterns) {
        // Stored as given, null included; getLocationPatterns replaces a null on its next call.
        this.locationPatterns = locationPatterns;
    }

    public boolean hasLocationPatterns() {
        // Reads the field directly, so asking does not create a list.
        return locationPatterns != null && !locationPatterns.isEmpty();
    }

    public void addLocationPattern(RewriteTool pattern) {
        getLocationPatterns().add(pattern);
    }

    public boolean removeLocationPattern(RewriteTool pattern) {
        return getLocationPatterns().remove(pattern);
    }
}
