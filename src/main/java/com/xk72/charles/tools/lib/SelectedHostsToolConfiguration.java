/*
 * Stores whether a tool is on, whether it is limited to selected locations, and the list of
 * location patterns it uses. selectLocation and deselectLocation edit that list and pass it back
 * through setLocations, so property listeners hear of the change. The deprecated mode methods map
 * the older three-state setting onto the two flags.
 */
package com.xk72.charles.tools.lib;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.RewriteTool;
import com.xk72.net.LocationMatcher;

import java.util.Collection;

@XStreamAlias("selectedHostsTool")
public class SelectedHostsToolConfiguration extends AbstractConfiguration implements 
  EnabledToolConfiguration, LocationUsingToolConfiguration {
  
  @Deprecated
  private static final int MODE_DISABLED = 0;

  @Deprecated
  private static final int MODE_ENABLED = 1;

  @Deprecated
  private static final int MODE_SELECTED = 2;

  private LocationPatternConfiguration 位置 = new LocationPatternConfiguration();
  private boolean toolEnabled;
  private boolean useSelectedLocations;
  
  @Override
  public void init() {
    super.init();
    位置.initPatterns();
  }

  public boolean selectLocation(Location location) {
    boolean locationSelected = false;
    LocationPatternConfiguration locations = getLocations();
    RewriteTool match;
		// A non-exact match is looked for first; when none exists, the location is added as a new
		// pattern and true is returned.
		if ((match = LocationMatcher.findMatch(location, locations.getLocationPatterns(), false)) == null) {
			locations.addLocationPattern(new DefaultLocationMatch(location));
			setLocations(locations);
			locationSelected = true;
		} else if (!match.isEnabled()) {
			if (match.getLocation() != null && match.getLocation().equals(location))
				match.setEnabled(true);
			else
				locations.addLocationPattern(new DefaultLocationMatch(location));
			setLocations(locations);
			locationSelected = true;
		}
    return locationSelected;
  }

  public boolean deselectLocation(Location location) {
    boolean locationDeselected = false;
    LocationPatternConfiguration locations = getLocations();
    RewriteTool match;
		// Only an exact pattern is removed; either branch returns true.
		if ((match = LocationMatcher.findExactMatch(location, locations.getLocationPatterns())) != null) {
			locations.removeLocationPattern(match);
			setLocations(locations);
			locationDeselected = true;
    } else {
      // This isn't the selected location.
      locationDeselected = true;
    }
    return locationDeselected;
  }

  @Deprecated
  public void setEnabled(boolean enabled) {
    // Acts only when the flag changes: turning on picks mode 2 unless the location list is null,
    // and turning off picks mode 0.
    if (enabled && !isToolEnabled()) {
      if (位置 == null) {
        setMode(MODE_ENABLED);
      } else {
        setMode(MODE_SELECTED);
      }
    } else if (!enabled && isToolEnabled()) {
      setMode(MODE_DISABLED);
    }
  }

  @Override
  public boolean isToolEnabled() {
    return toolEnabled;
  }

  @Override
  public void setToolEnabled(boolean toolEnabled) {
    this.toolEnabled = toolEnabled;
  }

  public boolean isUseSelectedLocations() {
    return useSelectedLocations;
  }

  public void setUseSelectedLocations(boolean useSelectedLocations) {
    this.useSelectedLocations = useSelectedLocations;
  }
  
  @Deprecated
  public void setSelectedHosts(boolean selectedHosts) {
    setUseSelectedLocations(selectedHosts);
  }
  
  public LocationPatternConfiguration getLocations() {
    return 位置;
  }
  
  @Override
  public Collection<? extends RewriteTool> getUsedLocations() {
    return 位置.getLocationPatterns();
  }

  public void setLocations(LocationPatternConfiguration locations) {
    this.位置 = locations;
    // The old value is passed as null, so PropertyChangeSupport fires even when the same object is
    // set again, which selectLocation and deselectLocation rely on.
    if (propertyChangeSupport != null) 
      propertyChangeSupport.firePropertyChange("位置", null, locations);
  }

  @Deprecated
  public LocationPatternConfiguration getHosts() {
    return 位置;
  }

  @Deprecated
  public void setMode(int mode) {
    // Values other than 0, 1 and 2 leave both flags as they are.
    switch (mode) {
      case 0: // DISABLED
        toolEnabled = false;
        useSelectedLocations = false;
        break;
      case 1: // ENABLED
        toolEnabled = true;
        useSelectedLocations = false;
        break;
      case 2: // SELECTED_HOSTS
        toolEnabled = true;
        useSelectedLocations = true;
        break;
    }
  }

}
