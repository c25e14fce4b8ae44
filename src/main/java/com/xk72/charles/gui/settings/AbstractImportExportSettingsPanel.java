package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.RewriteTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A settings page over one configuration section: init loads the live section into the page, save
 * writes the page back into it and then lets the running parts know.
 */
public abstract class AbstractImportExportSettingsPanel<T extends Configuration> extends SettingsPanel implements ImportExportPanel<T> {
    protected AbstractImportExportSettingsPanel(String title) {
        super(title);
    }

    protected abstract T getConfiguration();

    protected abstract T newConfiguration();

    /** Writes the page into the configuration. */
    protected abstract void getPanelConfiguration(T configuration);

    /** Shows the configuration on the page. */
    protected abstract void setPanelConfiguration(T configuration);

    /** Called after save has written the live section. */
    protected void configurationUpdated() {
    }

    @Override
    protected void init() {
        setPanelConfiguration(getConfiguration());
    }

    @Override
    public boolean save() {
        getPanelConfiguration(getConfiguration());
        configurationUpdated();
        return true;
    }

    @Override
    public T getExportConfiguration() {
        T configuration = newConfiguration();
        getPanelConfiguration(configuration);
        return configuration;
    }

    @Override
    public void setImportedConfiguration(T configuration) {
        configuration.init();
        setPanelConfiguration(configuration);
    }

    /** Copies of the patterns, so ticks in a table change the configuration only on save. */
    static List<RewriteTool> copyPatterns(Collection<? extends RewriteTool> patterns) {
        List<RewriteTool> copies = new ArrayList<>();
        for (RewriteTool pattern : patterns) {
            DefaultLocationMatch copy = new DefaultLocationMatch(pattern.getLocation());
            copy.setEnabled(pattern.isEnabled());
            copies.add(copy);
        }
        return copies;
    }
}
