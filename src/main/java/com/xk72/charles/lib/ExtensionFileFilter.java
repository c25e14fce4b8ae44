package com.xk72.charles.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files whose extension (case-insensitive) is one of the filter's.
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter {
    /**
     * Stored in lower case with Locale.ROOT, so matching does not depend on the default locale.
     * Duplicates are kept.
     */
    private final List<String> extensions = new ArrayList<>();
    private String description;
    private boolean showExtensions = true;

    public ExtensionFileFilter() {
    }

    public ExtensionFileFilter(String extension) {
        this(extension, null);
    }

    public ExtensionFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
    }

    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase(Locale.ROOT));
    }

    public void addExtensions(Collection<String> extensions) {
        for (String extension : extensions) {
            addExtension(extension);
        }
    }

    public List<String> getExtensions() {
        // Returns the live list; changes to it affect matching.
        return extensions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Whether the description lists the extensions, e.g. "JPG 文件 (*.jpg)". */
    public void setShowExtensions(boolean showExtensions) {
        this.showExtensions = showExtensions;
    }

    @Override
    public String getDescription() {
        // Returns the plain description, possibly null, when there are no extensions to list.
        if (!showExtensions || extensions.isEmpty()) {
            return description;
        }
        StringBuilder sb = new StringBuilder();
        // Without a description only the patterns are shown, e.g. "*.jpg, *.jpeg". With one they
        // are added in brackets: "Images (*.jpg, *.jpeg)".
        if (description != null) {
            sb.append(description).append(" (");
        }
        for (int i = 0; i < extensions.size(); i++) {
            sb.append(i > 0 ? ", *." : "*.").append(extensions.get(i));
        }
        if (description != null) {
            sb.append(')');
        }
        return sb.toString();
    }

    @Override
    public boolean accept(File file) {
        // Directories are always accepted so a chooser can still navigate.
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName();
        // Only the text after the last dot counts: "a.tar.gz" matches "gz", not "tar.gz". A name
        // without a dot is rejected.
        int dot = name.lastIndexOf('.');
        return dot != -1 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
