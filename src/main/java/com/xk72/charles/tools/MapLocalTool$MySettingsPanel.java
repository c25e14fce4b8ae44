package com.xk72.charles.tools;

/** Map Local settings: the on/off box and the mappings, each edited in MapLocalTool$MapLocalFormPanel. */
class MapLocalTool$MySettingsPanel extends MappingToolSettingsPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

    MapLocalTool$MySettingsPanel(MapLocalTool tool, String name) {
        super(tool, name, "用本地文件响应下列位置的请求.", "tools.MapLocal.editor.help");
        // The table is added once the superclass constructor has stored the tool that supplies the
        // form panel.
        addTable(new MapLocalTool$MySettingsPanel$MapLocalMappingTableModel(this));
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration newConfiguration() {
        return new MapLocalTool$MapLocalConfiguration();
    }
}
