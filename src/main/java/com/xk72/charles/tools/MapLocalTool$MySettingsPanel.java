package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;

import java.util.ArrayList;
import java.util.List;

/** Map Local settings: the on/off box and the mappings, each edited in MapLocalTool$MapLocalFormPanel. */
class MapLocalTool$MySettingsPanel extends EnabledToolSettingsPanel<MapLocalTool$MapLocalConfiguration> {
    private final MapLocalTool tool;
    private final MapLocalTool$MySettingsPanel$MapLocalMappingTableModel model = new MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(this);

    MapLocalTool$MySettingsPanel(MapLocalTool tool, String name) {
        super(name, "用本地文件响应下列位置的请求.");
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));
        EditableTablePanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> table = new EditableTablePanel<>(model);
        table.setFormPanel(new MapLocalTool$MapLocalFormPanel(this));
        table.setOwner(this);
        table.addTo(this);
        pMode.applyTo(table);
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration getConfiguration() {
        return (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration newConfiguration() {
        return new MapLocalTool$MapLocalConfiguration();
    }

    @Override
    protected void configurationUpdated() {
        tool.update();
    }

    @Override
    protected void populate(MapLocalTool$MapLocalConfiguration config) {
        config.setMappings(new ArrayList<>(model.getRows()));
    }

    /** The form edits rows in place, so the table holds copies until saved. */
    @Override
    protected void importConfiguration(MapLocalTool$MapLocalConfiguration config) {
        List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> rows = new ArrayList<>();
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping m : config.getMappings()) {
            rows.add(m.clone());
        }
        model.setRows(rows);
    }
}
