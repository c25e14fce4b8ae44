/*
 * Base for filter tools that can be limited to a chosen set of locations, which are held in a
 * SelectedHostsToolConfiguration. Selecting or deselecting a location changes that configuration,
 * then reapplies it with update() and saves the program configuration. Subclasses call
 * matchesSelection to test each proxy event against the chosen patterns. One listener, built in
 * the constructor, is registered on the configuration's location property and on this tool's entry
 * in the global tool configuration.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyEvent;

public abstract class AbstractLocationSelectingTool extends AbstractFilterTool implements LocationSelectingTool {

    public AbstractLocationSelectingTool(String name) {
        super(name);

        //
        // If locations change then reconfigure
        //
        SelectionChangeListener selectionChangeListener = new SelectionChangeListener(this);

        // The cast relies on getConfigurationClass returning SelectedHostsToolConfiguration.
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();
        configuration.addPropertyChangeListener("位置", selectionChangeListener);

        ToolConfiguration toolConfiguration = CharlesContext.getInstance().getConfiguration().getToolConfiguration();
        toolConfiguration.addPropertyChangeListener(getName(), selectionChangeListener);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return SelectedHostsToolConfiguration.class;
    }

    @Override
    protected boolean matchesConfiguration(EnabledToolConfiguration config) {
        if (super.matchesConfiguration(config)) {
            SelectedHostsToolConfiguration thisConfig = (SelectedHostsToolConfiguration)config;
            // When super accepts, the configuration is still rejected in one case: the tool is
            // enabled, limited to selected locations, and has no location patterns.
            return !thisConfig.isToolEnabled() || !thisConfig.isUseSelectedLocations() || thisConfig.getLocations().hasLocationPatterns();
        }

        return false;
    }

    @Override
    public boolean selectLocation(Location location) {
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();

        // Update and save happen only when configuration.selectLocation returns true; otherwise
        // nothing is reapplied or written.
        if (configuration.selectLocation(location)) {
            update();
            context.saveConfig();

            return true;
        }

        return false;
    }

    @Override
    public boolean deselectLocation(Location location) {
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();

        if (configuration.deselectLocation(location)) {
            update();
            context.saveConfig();

            return true;
        }

        return false;
    }

    @Override
    public boolean isSelectedLocation(Location location) {
        // Tests the patterns regardless of the enabled and use-selected flags, unlike
        // matchesSelection.
        return LocationMatcher.matches(location, ((SelectedHostsToolConfiguration)getConfiguration()).getLocations().getLocationPatterns());
    }

    protected final boolean matchesSelection(ProxyEvent event) {
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();

        // A disabled tool, or one set to all locations, accepts every event.
        if (!configuration.isToolEnabled() || !configuration.isUseSelectedLocations()) {
            return true;
        }

        //
        // Check location matches selected locations
        //
        return LocationMatcher.matches(event.toLocation(), configuration.getLocations().getLocationPatterns());
    }

    protected final boolean isUsingAllLocations() {
        SelectedHostsToolConfiguration configuration = (SelectedHostsToolConfiguration)getConfiguration();

        // True only for an enabled tool that is not restricted to selected locations. A disabled
        // tool gives false here, even though matchesSelection accepts every event for it.
        return configuration.isToolEnabled() && !configuration.isUseSelectedLocations();
    }
}
