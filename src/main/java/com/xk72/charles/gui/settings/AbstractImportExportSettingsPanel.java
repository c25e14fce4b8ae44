package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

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
        // The page shows the live section, not a copy.
        setPanelConfiguration(getConfiguration());
    }

    @Override
    public boolean save() {
        // The page is written straight into the live section, and configurationUpdated runs only
        // after that.
        getPanelConfiguration(getConfiguration());
        configurationUpdated();
        return true;
    }

    @Override
    public T getExportConfiguration() {
        // Export fills a new configuration, so the live section stays unchanged until save.
        T configuration = newConfiguration();
        getPanelConfiguration(configuration);
        return configuration;
    }

    @Override
    public void setImportedConfiguration(T configuration) {
        // An import only fills the page; nothing reaches the live section until save.
        configuration.init();
        setPanelConfiguration(configuration);
    }
}
