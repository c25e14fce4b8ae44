package com.xk72.charles.tools;

import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.SelectedHostsToolSettingsPanel;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.proxy.ProxyEvent;

/** A filter tool with only the standard settings: on/off and the locations it applies to. */
public abstract class AbstractSimpleFilterTool extends AbstractLocationSelectingTool {

    protected AbstractSimpleFilterTool(String name) {
        super(name);
    }

    protected abstract String getBlurb();

    protected abstract String getHelp();

    /** Whether the tool acts on this exchange. */
    public final boolean matches(ProxyEvent event) {
        // Final, so subclasses cannot skip the enabled check. This assumes the configuration is a
        // SelectedHostsToolConfiguration.
        return ((SelectedHostsToolConfiguration) getConfiguration()).isToolEnabled() && matchesSelection(event);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel on each call, reading the tool's current configuration.
        SelectedHostsToolSettingsPanel<SelectedHostsToolConfiguration> panel =
                new SelectedHostsToolSettingsPanel<SelectedHostsToolConfiguration>(getName(), getBlurb()) {
            @Override
            protected SelectedHostsToolConfiguration getConfiguration() {
                return (SelectedHostsToolConfiguration) AbstractSimpleFilterTool.this.getConfiguration();
            }

            @Override
            protected SelectedHostsToolConfiguration newConfiguration() {
                // Only the standard fields; tools with more settings provide their own panel.
                return new SelectedHostsToolConfiguration();
            }

            @Override
            protected void configurationUpdated() {
                // Registers or removes the filter to match the edited settings.
                AbstractSimpleFilterTool.this.update();
            }
        };
        panel.setHelp(getHelp());
        return panel;
    }
}
