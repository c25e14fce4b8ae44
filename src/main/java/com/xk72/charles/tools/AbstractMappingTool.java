package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

/** A tool that answers requests to source locations another way (Map Remote, Map Local). */
public abstract class AbstractMappingTool<M extends SourceLocationMapping> extends AbstractFilterTool implements LocationUsingTool {
    /**
     * A KeyEvent key code, pressed with the menu shortcut key and Alt.
     */
    private final int acceleratorKey;

    protected AbstractMappingTool(String name, int acceleratorKey) {
        super(name);
        this.acceleratorKey = acceleratorKey;
    }

    /** The mapping editor; frameParent may be null. */
    protected abstract AbstractSettingsFormPanel<M> createFormPanel(Component frameParent);

    protected abstract M newMapping(Location sourceLocation);

    @SuppressWarnings("unchecked")
    MappingToolConfiguration<M> getMappingConfiguration() {
        return (MappingToolConfiguration<M>) getConfiguration();
    }

    @Override
    public KeyStroke getAccelerator() {
        return KeyStroke.getKeyStroke(acceleratorKey, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    /** Opens the mapping editor with the location as source; a confirmed mapping is added and the tool switched on. */
    @Override
    public void useLocation(Location location) {
        // A null parent gives a dialog with no owner frame.
        AbstractSettingsFormPanel<M> form = createFormPanel(null);
        form.setValue(newMapping(location));
        // Cancelling leaves the configuration untouched.
        if (form.showDialog(null)) {
            MappingToolConfiguration<M> config = getMappingConfiguration();
            config.getMappings().add(form.getValue());
            // Switching on and calling update registers the filter before the configuration is
            // saved.
            config.setToolEnabled(true);
            update();
            context.saveConfig();
        }
    }

    @Override
    public boolean isUsingLocation(Location location) {
        // True when any mapping's source matches the location.
        return LocationMatcher.hasMapping(location, getMappingConfiguration().getMappings());
    }
}
