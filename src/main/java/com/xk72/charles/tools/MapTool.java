package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.event.KeyEvent;

/** Map Remote: requests to a source location are sent to another location. */
public class MapTool extends AbstractMappingTool<MapTool$MapConfiguration$MapMapping> {

    public MapTool() {
        super("映射远程", KeyEvent.VK_M);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapTool$MapConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        // The tool's name becomes the tag MapFilter adds to each mapped request.
        return new MapFilter(getName());
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapTool$MySettingsPanel(this, getName());
    }

    @Override
    protected AbstractSettingsFormPanel<MapTool$MapConfiguration$MapMapping> createFormPanel(Component frameParent) {
        return new MapTool$MapFormPanel(frameParent);
    }

    @Override
    protected MapTool$MapConfiguration$MapMapping newMapping(Location sourceLocation) {
        // A null destination keeps this mapping out of MapFilter until one is set.
        return new MapTool$MapConfiguration$MapMapping(sourceLocation, null);
    }
}
