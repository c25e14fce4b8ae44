/*
 * Builds the whitelist tool's settings panel, with a selector for the block action and a table of
 * allowed locations. populate copies the selector index and table rows into a configuration, and
 * importConfiguration loads them back. configurationUpdated then asks the tool to apply the saved
 * settings.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.CollectionUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;

class WhitelistTool$MySettingsPanel extends EnabledToolSettingsPanel<WhitelistTool$WhitelistConfiguration> {
    private final JComboBox<String> actionSelector;
    private final LocationsTableHelper hostsTable;
    final WhitelistTool whitelistTool;

    public WhitelistTool$MySettingsPanel(WhitelistTool tool, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.Whitelist.blurb"));
        this.whitelistTool = tool;
        this.setHelp(this.ctx.getBundle().getString("tools.Whitelist.help"));
        this.actionSelector = new JComboBox<>();
        // The item order fixes the stored action codes: index 0 disconnects and index 1 returns a
        // 403, which matches the check in WhitelistFilter, so reordering or inserting items
        // changes what saved configurations mean.
        this.actionSelector.addItem("断开连接");
        this.actionSelector.addItem("返回403响应");
        EnableAwareJPanel actionPanel;
        (actionPanel = new EnableAwareJPanel(FormUtils.createLayout())).add(new JLabel("阻止操作:"));
        actionPanel.add(this.actionSelector);
        this.pMode.bindTo(actionPanel, false);
        this.add(actionPanel);
        this.hostsTable = new LocationsTableHelper();
        this.hostsTable.addTo(this);
        this.pMode.bindTo(this.hostsTable.getTable(), false);
        this.hostsTable.setListener(this);
    }

    protected WhitelistTool$WhitelistConfiguration getConfiguration() {
        return (WhitelistTool$WhitelistConfiguration)this.whitelistTool.getConfiguration();
    }

    protected WhitelistTool$WhitelistConfiguration newConfiguration() {
        return new WhitelistTool$WhitelistConfiguration();
    }

    protected void configurationUpdated() {
        this.whitelistTool.update();
    }

    protected void populate(WhitelistTool$WhitelistConfiguration configuration) {
        // The combo index is stored directly as the action, with no mapping in between.
        configuration.setAction(this.actionSelector.getSelectedIndex());
        configuration.setLocations(new LocationPatternConfiguration(this.hostsTable.getTableModel().getRows()));
    }

    protected void importConfiguration(WhitelistTool$WhitelistConfiguration configuration) {
        this.actionSelector.setSelectedIndex(configuration.getAction());
        // The rows are rebuilt from the stored patterns, so the table shows the saved locations in
        // place of whatever it held before.
        this.hostsTable.getTableModel().setRows(CollectionUtils.toList(configuration.getLocations().getLocationPatterns()));
    }
}
