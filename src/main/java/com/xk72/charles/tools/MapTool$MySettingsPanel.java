package com.xk72.charles.tools;

/** Map Remote settings: the on/off box and the mappings, each edited in MapTool$MapFormPanel. */
class MapTool$MySettingsPanel extends MappingToolSettingsPanel<MapTool$MapConfiguration$MapMapping> {

    MapTool$MySettingsPanel(MapTool tool, String name) {
        super(tool, name, "将下列位置的请求映射到其他位置.", "tools.Map.editor.help");
        // The table is added once the superclass constructor has stored the tool that supplies the
        // form panel.
        addTable(new MapTool$MySettingsPanel$MapMappingTableModel(this));
    }

    @Override
    protected MapTool$MapConfiguration newConfiguration() {
        return new MapTool$MapConfiguration();
    }
}
