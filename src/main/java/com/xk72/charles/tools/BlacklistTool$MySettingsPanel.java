package com.xk72.charles.tools;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.CollectionUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/** Block List settings: the action (index 0 drops, 1 answers 403, as the filter reads it) and the locations. */
class BlacklistTool$MySettingsPanel extends EnabledToolSettingsPanel<BlacklistTool$BlacklistConfiguration> {
    /**
     * The item order is the stored action value, so reordering changes what saved configurations
     * mean.
     */
    private final JComboBox<String> actionSelector = new JComboBox<>(new String[]{"断开连接", "返回403响应"});
    private final LocationsTableHelper hostsTable = new LocationsTableHelper();
    private final BlacklistTool tool;

    BlacklistTool$MySettingsPanel(BlacklistTool tool, String name) {
        super(name, "阻止访问下列位置.");
        this.tool = tool;
        setHelp("对列表中的位置的请求将被阻止: 断开连接或返回403响应.");
        EnableAwareJPanel actionPanel = new EnableAwareJPanel(FormUtils.createLayout());
        actionPanel.add(new JLabel("阻止操作:"));
        actionPanel.add(actionSelector);
        pMode.bindTo(actionPanel, false);
        add(actionPanel);
        // Edits to the table are reported to this panel.
        hostsTable.setListener(this);
        hostsTable.addTo(this);
        pMode.bindTo(hostsTable.getTable(), false);
    }

    @Override
    protected BlacklistTool$BlacklistConfiguration getConfiguration() {
        return (BlacklistTool$BlacklistConfiguration) tool.getConfiguration();
    }

    @Override
    protected BlacklistTool$BlacklistConfiguration newConfiguration() {
        return new BlacklistTool$BlacklistConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(BlacklistTool$BlacklistConfiguration config) {
        // Stores the selected index: 0 or 1 while the combo has its two items.
        config.setAction(actionSelector.getSelectedIndex());
        // Copies the table rows into a new pattern configuration.
        config.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    @Override
    protected void importConfiguration(BlacklistTool$BlacklistConfiguration config) {
        // A saved action outside 0..1 makes setSelectedIndex throw IllegalArgumentException.
        actionSelector.setSelectedIndex(config.getAction());
        hostsTable.getTableModel().setRows(CollectionUtils.toList(config.getLocations().getLocationPatterns()));
    }
}
