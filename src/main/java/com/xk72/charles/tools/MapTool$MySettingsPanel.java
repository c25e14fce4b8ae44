package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.util.ArrayList;
import java.util.List;

/** Map Remote settings: the on/off box and the mappings, each edited in MapTool$MapFormPanel. */
class MapTool$MySettingsPanel extends EnabledToolSettingsPanel<MapTool$MapConfiguration> {
    private final MapTool tool;
    private final MapTool$MySettingsPanel$MapMappingTableModel model = new MapTool$MySettingsPanel$MapMappingTableModel(this);

    MapTool$MySettingsPanel(MapTool tool, String name) {
        super(name, "将下列位置的请求映射到其他位置.");
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Map.editor.help"));
        EditableTablePanel<MapTool$MapConfiguration$MapMapping> table = new EditableTablePanel<>(model);
        table.setFormPanel(new MapTool$MapFormPanel(this));
        table.setOwner(this);
        table.addTo(this);
        pMode.applyTo(table);
    }

    @Override
    protected MapTool$MapConfiguration getConfiguration() {
        return (MapTool$MapConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapTool$MapConfiguration newConfiguration() {
        return new MapTool$MapConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapTool$MapConfiguration config) {
        config.setMappings(new ArrayList<>(model.getRows()));
    }

    /** The form edits rows in place, so the table holds copies until saved. */
    @Override
    protected void importConfiguration(MapTool$MapConfiguration config) {
        List<MapTool$MapConfiguration$MapMapping> rows = new ArrayList<>();
        for (MapTool$MapConfiguration$MapMapping m : config.getMappings()) {
            rows.add(m.clone());
        }
        model.setRows(rows);
    }
}
