/*
 * Settings panel that edits the focused host location patterns in a LocationsTableHelper table.
 * setPanelConfiguration loads the stored patterns into the table rows, and getPanelConfiguration
 * wraps the current rows in a new LocationPatternConfiguration. configurationUpdated passes the
 * stored hosts to the FocusManager given to the constructor.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.util.ListUtils;

import java.util.ArrayList;

public class FocusSettingsPanel extends AbstractImportExportSettingsPanel<FocusConfiguration> {
    private final FocusManager focusManager;
    private final LocationsTableHelper 位置;

    public FocusSettingsPanel(FocusManager focusManager) {
        super(CharlesContext.getInstance().getBundle().getString("settings.focussed.name"));
        setHelp(ctx.getBundle().getString("settings.focussed.help"));
        this.focusManager = focusManager;

        // The table starts with no rows; its contents come from setPanelConfiguration.
        位置 = new LocationsTableHelper(new ArrayList(), false, true);

        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.focussed.blurb")));

        位置.addTo(this);

    }

    @Override
    protected FocusConfiguration getConfiguration() {
        return ctx.getConfiguration().getFocusConfiguration();
    }

    @Override
    protected FocusConfiguration newConfiguration() {
        return new FocusConfiguration();
    }

    @Override
    protected void getPanelConfiguration(FocusConfiguration configuration) {
        configuration.setHosts(new LocationPatternConfiguration(位置.getTableModel().getRows()));
    }

    @Override
    protected void setPanelConfiguration(FocusConfiguration configuration) {
        // ListUtils.toList turns the stored patterns into the list that setRows expects.
        位置.getTableModel().setRows(ListUtils.toList(configuration.getHosts().getLocationPatterns()));
    }

    @Override
    protected void configurationUpdated() {
        // Hosts are read back from the context configuration, not from the table, so FocusManager
        // receives the stored values.
        focusManager.updateHosts(getConfiguration().getHosts());
    }

}
