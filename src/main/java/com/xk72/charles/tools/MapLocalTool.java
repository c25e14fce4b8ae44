package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** Map Local: requests to a source location are answered with a local file. */
public class MapLocalTool extends AbstractFilterTool implements LocationUsingTool {

    public MapLocalTool() {
        super("本地映射");
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return MapLocalTool$MapLocalConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new MapLocalFilter(getName());
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new MapLocalTool$MySettingsPanel(this, getName());
    }

    /** Opens the mapping editor with the location as source; a confirmed mapping is added and the tool switched on. */
    @Override
    public void useLocation(Location location) {
        MapLocalTool$MapLocalFormPanel form = new MapLocalTool$MapLocalFormPanel(null);
        form.setValue(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(location, null));
        if (form.showDialog(null)) {
            MapLocalTool$MapLocalConfiguration config = (MapLocalTool$MapLocalConfiguration) getConfiguration();
            config.getMappings().add(form.getValue());
            config.setToolEnabled(true);
            update();
            context.saveConfig();
        }
    }

    @Override
    public boolean isUsingLocation(Location location) {
        return LocationMatcher.hasMapping(location, ((MapLocalTool$MapLocalConfiguration) getConfiguration()).getMappings());
    }
}
