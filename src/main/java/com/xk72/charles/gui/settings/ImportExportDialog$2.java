package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Export button action: builds the export from the current selection, then asks where to write it.
 */
class ImportExportDialog$2 extends AbstractAction
{
  final ImportExportDialog$MultiSelectListPanel listPanel;
  final ImportExportDialog dialog;

  ImportExportDialog$2(ImportExportDialog owner, ImportExportDialog$MultiSelectListPanel panel)
  {
    super();
    dialog = owner;
    listPanel = panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // The export is built before the save dialog opens, so it reflects the selection at the moment
    // of the click.
    ConfigurationImportExport$CharlesExport export = createExport();

    JFileChooser chooser = dialog.createFileChooser();
    // 0 is JFileChooser.FILES_ONLY.
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setSelectedFile(new File(getDefaultFileName() + ".xml"));
    int result = chooser.showSaveDialog(dialog);
    // 0 is JFileChooser.APPROVE_OPTION. Cancelling writes nothing.
    if (result == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      // Appends .xml when the typed name lacks it. For example, "proxy" becomes "proxy.xml" in the
      // same folder.
      if (!file.getName().endsWith(".xml")) file = new File(file.getParentFile(), file.getName() + ".xml");
      boolean saved = ConfigurationImportExport.writeExport(export, file);
      // The dialog closes only after a successful write, so after a failure the user can try
      // again.
      if (saved) dialog.dispose(); 
    }
  }

  /**
   * With exactly one option selected, its display name becomes the suggested file name; otherwise
   * a generic name is used.
   */
  private String getDefaultFileName() {
    List selectedOptions = listPanel.getSelectedOptions();
    if (selectedOptions.size() == 1) {
      return ((ConfigurationImportExport$Option)selectedOptions.iterator().next()).getDisplayName();
    }
    return "Charles设置";
  }

  private ConfigurationImportExport$CharlesExport createExport()
  {
    List selectedOptions = listPanel.getSelectedOptions();
    ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
    ConfigurationImportExport.populateExport(dialog.ctx.getConfiguration(), export, selectedOptions);
    return export;
  }
}
