package com.xk72.charles.gui.settings;

import com.xk72.charles.config.Configuration;

/** A settings page whose section can be written to and read from a file. */
public interface ImportExportPanel<T extends Configuration> {
    /** The section as the page currently shows it, in a new object. */
    T getExportConfiguration();

    /** Shows the section read from a file; it is saved only when the dialog is. */
    void setImportedConfiguration(T configuration);
}
