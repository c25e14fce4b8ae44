package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.event.KeyEvent;

/** Map Local: requests to a source location are answered with a local file. */
public class MapLocalTool extends AbstractMappingTool<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

    public MapLocalTool() {
        super("本地映射", KeyEvent.VK_L);
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapLocalTool$MapLocalConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        // The filter is given the tool's name.
        return new MapLocalFilter(getName());
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapLocalTool$MySettingsPanel(this, getName());
    }

    @Override
    protected AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> createFormPanel(Component frameParent) {
        return new MapLocalTool$MapLocalFormPanel(frameParent);
    }

    @Override
    protected MapLocalTool$MapLocalConfiguration$MapLocalMapping newMapping(Location sourceLocation) {
        // The destination starts null. It is filled in later through the form.
        return new MapLocalTool$MapLocalConfiguration$MapLocalMapping(sourceLocation, null);
    }
}
