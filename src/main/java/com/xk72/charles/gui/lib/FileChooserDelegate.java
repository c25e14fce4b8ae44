package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * What a file dialog shown by FileChooserFactory does with the chosen file.
 */
public interface FileChooserDelegate {
    /** The filter to select first, or null to keep the chooser's. */
    FileFilter getDefaultFilter();

    /** The directory to start in, or null to keep the chooser's. */
    File getCurrentDirectory();

    /** Told of each file the user selects in the dialog. */
    void onSelectionChanged(File file);

    /** The file to write, given the chosen one (e.g. with an extension added). */
    File normalizeFile(File file);

    /**
     * Writes the normalized file. An IOException is shown to the user by FileChooserFactory and
     * the dialog is not reopened.
     */
    void export(File file, FileFilter selectedFilter) throws IOException;
}
