package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport$Option;

import javax.swing.JCheckBox;

/** A check box for one settings section. */
class ImportExportDialog$OptionCheckBox extends JCheckBox {
    /**
     * Kept so the dialog can tell which section a box stands for.
     */
    private final ConfigurationImportExport$Option<?> option;

    ImportExportDialog$OptionCheckBox(ConfigurationImportExport$Option<?> option) {
        // The box is labelled with the section's display name.
        super(option.getDisplayName());
        this.option = option;
    }

    ConfigurationImportExport$Option<?> getOption() {
        return option;
    }
}
