package com.xk72.charles.tools.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.CharlesGUITool;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * A tool whose settings are kept in the tool configuration under its name and edited in a
 * settings panel; it can be switched on and off.
 */
public abstract class SettingsPanelTool implements CharlesGUITool {
    protected final CharlesContext context = CharlesContext.getInstance();
    protected Action action;

    private final String name;
    private final EventListenerList listeners = new EventListenerList();
    private boolean active;

    protected SettingsPanelTool(String name) {
        this.name = name;
    }

    @Override
    public void init() {
    }

    @Override
    public String getName() {
        return name;
    }

    public abstract Class<? extends Configuration> getConfigurationClass();

    /** The tool's configuration; a missing one (or one of another class) is created with defaults. */
    public Configuration getConfiguration() {
        ToolConfiguration tools = context.getConfiguration().getToolConfiguration();
        Configuration config = tools.getConfig(name);
        Class<? extends Configuration> type = getConfigurationClass();
        // A null entry also fails isInstance, so a missing configuration is created here.
        if (!type.isInstance(config)) {
            try {
                // The class needs an accessible no-argument constructor; otherwise this throws
                // IllegalStateException.
                config = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建工具配置: " + type.getName(), e);
            }
            // Initialised before it is stored or returned.
            config.init();
            // put directly: a new default is no change the tool must be told of
            tools.getConfigs().put(name, config);
        }
        return config;
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    public boolean isActivatable() {
        // Reads the configuration, so it may create and store a default one.
        return getConfiguration() instanceof EnabledToolConfiguration;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void activate(boolean activate) {
        Configuration config = getConfiguration();
        // Only a real change of the flag updates and saves; a configuration without the flag
        // ignores the call.
        if (config instanceof EnabledToolConfiguration && ((EnabledToolConfiguration) config).isToolEnabled() != activate) {
            ((EnabledToolConfiguration) config).setToolEnabled(activate);
            // The active field is not set here; it changes only in onActivated and onDeactivated.
            update();
            // The switch is written to the saved configuration at once.
            context.saveConfig();
        }
    }

    public boolean hasSettingsPanel() {
        return false;
    }

    public SettingsPanel getSettingsPanel() {
        return null;
    }

    public String getSettingsPanelActionName() {
        // With a panel the menu name ends in an ellipsis, e.g. "允许列表" becomes "允许列表…".
        return hasSettingsPanel() ? name + "…" : name;
    }

    @Override
    public Action getAction() {
        // Created once, on first use, and then reused.
        if (action == null) {
            action = new ToolSettingsPanelAction(this);
        }
        return action;
    }

    @Override
    public KeyStroke getAccelerator() {
        return null;
    }

    @Override
    public void addToolListener(ToolListener listener) {
        listeners.add(ToolListener.class, listener);
    }

    @Override
    public void removeToolListener(ToolListener listener) {
        listeners.remove(ToolListener.class, listener);
    }

    protected void onActivated() {
        // Set before notifying, so listeners reading isActive see the new state.
        active = true;
        // getListeners returns a new array, so a listener may remove itself while being told.
        for (ToolListener l : listeners.getListeners(ToolListener.class)) {
            l.toolActivated(this);
        }
    }

    protected void onDeactivated() {
        active = false;
        for (ToolListener l : listeners.getListeners(ToolListener.class)) {
            l.toolDeactivated(this);
        }
    }
}
