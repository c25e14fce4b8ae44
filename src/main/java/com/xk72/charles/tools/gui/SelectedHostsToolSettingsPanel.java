package com.xk72.charles.tools.gui;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.util.CollectionUtils;

/**
 * Settings of a tool that acts on all locations or only on the selected ones: the mode boxes,
 * whatever a subclass adds in afterModePanel, then the locations table.
 */
public abstract class SelectedHostsToolSettingsPanel<C extends SelectedHostsToolConfiguration> extends EnabledToolSettingsPanel<C> {
    private LocationsTableHelper hostsTable;

    protected SelectedHostsToolSettingsPanel(String title, String blurb) {
        super(title, blurb, 2);
    }

    /** Builds the form on the first call; every call shows the current configuration. */
    @Override
    protected void init() {
        if (hostsTable == null) {
            afterModePanel();
            hostsTable = new LocationsTableHelper();
            hostsTable.setListener(this);
            hostsTable.addTo(this);
            // The table is usable only while the tool is on and limited to the selected locations.
            pMode.addChangeListener(e -> hostsTable.getTable().setEnabled(pMode.isEnabled() && pMode.isScoped()));
        }
        super.init();
    }

    /** Hook for fields shown between the mode boxes and the locations. */
    protected void afterModePanel() {
    }

    protected void getPanelConfiguration(C config) {
        // Ends a cell edit in progress so the typed value is in the rows.
        TableUtils.stopEditing(hostsTable.getTable());
        config.setToolEnabled(pMode.isEnabled());
        config.setUseSelectedLocations(pMode.isScoped());
        // An empty table gives a configuration with no locations.
        config.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    protected void setPanelConfiguration(C config) {
        pMode.setScoped(config.isUseSelectedLocations());
        hostsTable.getTableModel().setRows(CollectionUtils.toList(config.getLocations().getLocationPatterns()));
        // The change listener covers later box changes; this sets the table for the loaded values.
        hostsTable.getTable().setEnabled(pMode.isEnabled() && pMode.isScoped());
    }

    /**
     * Final: subclasses add their fields through getPanelConfiguration and setPanelConfiguration.
     */
    @Override
    protected final void populate(C config) {
        getPanelConfiguration(config);
    }

    @Override
    protected final void importConfiguration(C config) {
        setPanelConfiguration(config);
    }
}
