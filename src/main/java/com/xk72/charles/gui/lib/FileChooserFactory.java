package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import com.xk72.charles.lib.ExtensionFileFilter;

/**
 * File choosers that start in the directory last used, and the save flow around them.
 */
public final class FileChooserFactory {
    private static final Logger LOG = Logger.getLogger(FileChooserFactory.class.getName());
    /**
     * Shared by every chooser made here. Null starts the first chooser in JFileChooser's default
     * directory.
     */
    private static File lastDirectory;

    private FileChooserFactory() {
    }

    public static JFileChooser createFileChooser() {
        JFileChooser chooser = new JFileChooser(lastDirectory);
        // Every directory the user visits is remembered, not only the one a file was finally
        // chosen in.
        chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, e -> {
            if (e.getNewValue() instanceof File) {
                lastDirectory = (File) e.getNewValue();
            }
        });
        return chooser;
    }

    public static void showSaveDialog(JFileChooser chooser, FileChooserDelegate delegate) {
        show(chooser, null, delegate, true);
    }

    /** Save dialog proposing the given file name in the current directory. */
    public static void showSaveDialog(JFileChooser chooser, String fileName, FileChooserDelegate delegate) {
        show(chooser, fileName, delegate, true);
    }

    /** Like showSaveDialog, but files are not checked for overwriting. */
    public static void showDialog(JFileChooser chooser, FileChooserDelegate delegate) {
        show(chooser, null, delegate, false);
    }

    private static void show(JFileChooser chooser, String fileName, FileChooserDelegate delegate, boolean save) {
        Component parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // The delegate's directory takes precedence over the remembered one.
        if (delegate.getCurrentDirectory() != null) {
            chooser.setCurrentDirectory(delegate.getCurrentDirectory());
        }
        if (delegate.getDefaultFilter() != null) {
            chooser.setFileFilter(delegate.getDefaultFilter());
        }
        // Set after the directory so the proposed name lands in the directory actually shown.
        if (fileName != null) {
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
        }
        chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> {
            if (e.getNewValue() instanceof File) {
                delegate.onSelectionChanged((File) e.getNewValue());
            }
        });
        // Loops only when the user declines to overwrite an existing file; every other outcome
        // returns.
        while (true) {
            int result = save ? chooser.showSaveDialog(parent) : chooser.showDialog(parent, null);
            if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return;
            }
            FileFilter filter = chooser.getFileFilter();
            // The extension is added before normalizeFile, so the delegate sees e.g. "log.txt"
            // rather than "log".
            File file = delegate.normalizeFile(withExtension(chooser.getSelectedFile(), filter));
            // Checked only for save dialogs and only on the final, normalized name.
            if (save && file.exists() && JOptionPane.showConfirmDialog(parent, "文件 \"" + file.getName() + "\" 已经存在. 是否替换?",
                    "替换文件", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                continue;
            }
            try {
                // Failures are logged and shown, and the dialog is not reopened.
                delegate.export(file, filter);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "写入失败 " + file, e);
                ExtendedJOptionPane.showException(parent, e, "保存失败", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }
    }

    /** Adds the filter's first extension when the name has none the filter accepts. */
    private static File withExtension(File file, FileFilter filter) {
        // Directories and names the filter already accepts are left as they are.
        if (!(filter instanceof ExtensionFileFilter) || file.isDirectory() || filter.accept(file)) {
            return file;
        }
        // Only the first extension is used; a filter with no extensions leaves the file unchanged.
        for (Object ext : ((ExtensionFileFilter) filter).getExtensions()) {
            return new File(file.getParentFile(), file.getName() + "." + ext);
        }
        return file;
    }
}
