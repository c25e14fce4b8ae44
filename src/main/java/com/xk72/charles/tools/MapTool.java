package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Map Remote: requests to a source location are sent to another location. */
public class MapTool extends AbstractFilterTool implements LocationUsingTool {

    public MapTool() {
        super("映射远程");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapTool$MapConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MapFilter(getName());
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapTool$MySettingsPanel(this, getName());
    }

    /** Opens the mapping editor with the location as source; a confirmed mapping is added and the tool switched on. */
    @Override
    public void useLocation(Location location) {
        MapTool$MapFormPanel form = new MapTool$MapFormPanel(null);
        form.setValue(new MapTool$MapConfiguration$MapMapping(location, null));
        if (form.showDialog(null)) {
            MapTool$MapConfiguration config = (MapTool$MapConfiguration) getConfiguration();
            config.getMappings().add(form.getValue());
            config.setToolEnabled(true);
            update();
            context.saveConfig();
        }
    }

    @Override
    public boolean isUsingLocation(Location location) {
        return LocationMatcher.hasMapping(location, ((MapTool$MapConfiguration) getConfiguration()).getMappings());
    }
}
