package com.xk72.charles.tools.gui;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

/**
 * Settings panel of a tool with an on/off box. Saving builds a new configuration from the form
 * and stores it in the tool configuration under the panel's title (the tool's name), which
 * tells the tool of the change.
 */
public abstract class EnabledToolSettingsPanel<C extends EnabledToolConfiguration> extends SettingsPanel {
    protected final ModePanel pMode;

    protected EnabledToolSettingsPanel(String title, String blurb) {
        this(title, blurb, 1);
    }

    /** mode 1: an enable box; mode 2: also a box limiting the tool to the selected locations. */
    protected EnabledToolSettingsPanel(String title, String blurb, int mode) {
        super(title);
        // A null or empty blurb adds no blurb row.
        if (blurb != null && blurb.length() > 0) {
            add(FormUtils.createBlurb(blurb), "growx");
        }
        pMode = new ModePanel(title, mode);
        add(pMode.getPanel());
    }

    protected abstract C getConfiguration();

    protected abstract C newConfiguration();

    /** Called after a save. */
    protected abstract void configurationUpdated();

    /** Writes the form into the configuration (the enabled flag is already set). */
    protected abstract void populate(C config);

    /** Shows the configuration in the form (the enabled flag is already shown). */
    protected abstract void importConfiguration(C config);

    @Override
    protected void init() {
        // The enabled box is filled first, then the subclass fields.
        C config = getConfiguration();
        pMode.setEnabled(config.isToolEnabled());
        importConfiguration(config);
    }

    @Override
    public boolean save() {
        // A new configuration on every save, so the stored one is replaced rather than edited.
        C config = newConfiguration();
        config.setToolEnabled(pMode.isEnabled());
        populate(config);
        // Stored under the title, which must equal the tool's name for the tool to find it.
        ctx.getConfiguration().getToolConfiguration().setConfig(getTitle(), config);
        // After storing, so the tool's update reads the new configuration.
        configurationUpdated();
        return true;
    }
}
