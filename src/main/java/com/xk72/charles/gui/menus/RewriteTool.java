package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileChooserDelegate;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/** Writes the root certificate and key as PKCS#12 to the chosen place. */
final class RewriteTool implements FileChooserDelegate {
    private final ExportSSLCACertificateAction action;
    private final ExtensionFileFilter filter;
    private final char[] password;

    RewriteTool(ExportSSLCACertificateAction action, ExtensionFileFilter filter, char[] password) {
        this.action = action;
        this.filter = filter;
        this.password = password;
    }

    public FileFilter getDefaultFilter() {
        return filter;
    }

    public File getCurrentDirectory() {
        return null;
    }

    public void onSelectionChanged(File file) {
    }

    public File normalizeFile(File file) {
        return file;
    }

    public void export(File file, FileFilter selectedFilter) throws IOException {
        action.savePKCS12(password, file);
    }
}
