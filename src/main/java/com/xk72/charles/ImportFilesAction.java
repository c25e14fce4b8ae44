/*
 * Lets the user pick one or more files in a file chooser and merges them into one session through
 * the file manager's importFilesIntoSession. The chooser's default filter accepts the union of the
 * extensions from the ten per-format filters the file manager holds, and each of those filters is
 * also offered on its own. A failed import is logged as a warning and reported in an error dialog
 * over the active window.
 */
package com.xk72.charles;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

class ImportFilesAction extends CharlesAction {
  /**
   * Supplies both the format filters read when the chooser is built and the import call; it is
   * fixed at construction.
   */
  final FileManagerActions fileManager;
  
  ImportFilesAction(FileManagerActions fileManager, String name, String description) {
    super(name, description);
    this.fileManager = fileManager;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    JFileChooser jfilechooser = FileChooserFactory.createFileChooser();
    // Gathers every format's extensions so that a single default choice shows all importable files
    // at once.
    ExtensionFileFilter extensionfilefilter = new ExtensionFileFilter();
    extensionfilefilter.addExtensions(fileManager.chlsFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.serFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.amfFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.traceFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.jsonFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.chlsxFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.chlsjFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.harFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.sazFilter.getExtensions());
    extensionfilefilter.addExtensions(fileManager.pcapFilter.getExtensions());
    extensionfilefilter.setDescription("所有可用");
    extensionfilefilter.setShowExtensions(false);
    // Added ahead of the per-format filters so it heads the chooser's list; the setFileFilter call
    // below also makes it the selected filter when the dialog opens.
    jfilechooser.addChoosableFileFilter(extensionfilefilter);
    jfilechooser.addChoosableFileFilter(fileManager.chlsFilter);
    jfilechooser.addChoosableFileFilter(fileManager.serFilter);
    jfilechooser.addChoosableFileFilter(fileManager.amfFilter);
    jfilechooser.addChoosableFileFilter(fileManager.traceFilter);
    jfilechooser.addChoosableFileFilter(fileManager.jsonFilter);
    jfilechooser.addChoosableFileFilter(fileManager.chlsxFilter);
    jfilechooser.addChoosableFileFilter(fileManager.chlsjFilter);
    jfilechooser.addChoosableFileFilter(fileManager.harFilter);
    jfilechooser.addChoosableFileFilter(fileManager.sazFilter);
    jfilechooser.addChoosableFileFilter(fileManager.pcapFilter);
    jfilechooser.setFileFilter(extensionfilefilter);
    jfilechooser.setMultiSelectionEnabled(true);
    // getActiveWindow returns null when no window of this application has focus, and Swing then
    // shows the dialog without an owner.
    int i = jfilechooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
    if (i == JFileChooser.APPROVE_OPTION) {
      try {
        // All selected files go in one call, so an exception from any file ends the whole import
        // and is reported once below.
        fileManager.importFilesIntoSession(jfilechooser.getSelectedFiles());
      } catch (Exception ex) {
        // Catching Exception rather than IOException means runtime failures from the importers
        // also reach the log and the dialog.
        FileManagerActions.logger.log(Level.WARNING, "导入失败", ex);
        ExtendedJOptionPane.showMessage(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), com.xk72.charles.lib.ErrorMessages.describe(ex), "导入失败", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
