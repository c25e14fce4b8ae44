/*
 * Shows each import/export option as a checkbox in a scrolling two-column grid under a select-all
 * box, and reports which ones are ticked. Every checkbox is registered with the select-all box,
 * and setOptions and getSelectedOptions walk that box's child list. All boxes start disabled, so
 * setOptions must run first to enable the usable ones. getSelectedOptions returns only boxes that
 * are both enabled and ticked.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

class ImportExportDialog$MultiSelectListPanel extends EnableAwareJPanel
{
    final ImportExportDialog$SelectAllCheckBox selectAll = new ImportExportDialog$SelectAllCheckBox("全选", true);

  public ImportExportDialog$MultiSelectListPanel(String action)
  {
    super(FormUtils.createFormLayout(null, true, true));
    add(FormUtils.createSectionLabel("选择设置以 " + action + ":"));
    add(selectAll, "gapy u");
    JPanel optionsPanel = new JPanel(new MigLayout("wrap,fill,ins u", "[fill,grow][fill,grow]", "[fill,grow]r[fill,grow]"));
    optionsPanel.add(FormUtils.createSectionLabel("代理"), "wrap");
    int i = 0;
    for (ConfigurationImportExport$Option option : ConfigurationImportExport.getInstance().getOptions()) {
      ImportExportDialog$OptionCheckBox checkBox;
      (checkBox = new ImportExportDialog$OptionCheckBox(option)).setEnabled(false);
      // Registration is how setOptions and getSelectedOptions reach this box later, since neither
      // of them looks at optionsPanel.
      selectAll.register(checkBox);
      optionsPanel.add(checkBox, "gapx i");
      // The counter is bumped before the switch, so the second header follows the 10th option and
      // the third follows the 21st; "newline u, wrap" gives each header a row of its own.
      i++; switch (i) {
      case 10:
        optionsPanel.add(FormUtils.createSectionLabel("工具"), "newline u, wrap");
        break;
      case 21:
        optionsPanel.add(FormUtils.createSectionLabel("偏好"), "newline u, wrap");
      }
    }

    add(new JScrollPane(optionsPanel), "push, height 256lp");
    setEnabled(false);
  }

  public void setOptions(List<ConfigurationImportExport$Option<?>> options) {
    // An empty list leaves the whole panel disabled, as after a failed import read.
    setEnabled(!options.isEmpty());
    selectAll.setSelected(true);
    for (ImportExportDialog$OptionCheckBox checkBox : selectAll.getChildren()) {
      if (options.contains(checkBox.getOption())) {
        checkBox.setEnabled(true);
        checkBox.setSelected(true);
      } else {
        checkBox.setEnabled(false);
        checkBox.setSelected(false);
      }
    }
  }

  public List<ConfigurationImportExport$Option<?>> getSelectedOptions() {
    ArrayList selected = new ArrayList();
    for (Iterator iterator = selectAll.children.iterator(); iterator.hasNext(); ) { ImportExportDialog$OptionCheckBox checkBox = (ImportExportDialog$OptionCheckBox)iterator.next();
      if ((checkBox.isEnabled()) && (checkBox.isSelected())) selected.add(checkBox.getOption());
    }
    return selected;
  }
}
