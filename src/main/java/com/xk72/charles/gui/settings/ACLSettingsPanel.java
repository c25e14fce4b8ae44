/*
 * Settings panel that edits who may connect to the proxy: a one-column table of IP ranges plus a
 * checkbox for warning about unauthorised connections. setPanelConfiguration loads both from a
 * configuration, and getPanelConfiguration writes them back. After a configuration is applied,
 * configurationUpdated asks the proxy manager to refresh its access control. New ranges come only
 * from a text dialog that parses the input into an IPRange, because the table model's newRow
 * supplies nothing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.lib.IPRange;
import com.xk72.util.CollectionUtils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class ACLSettingsPanel extends AbstractImportExportSettingsPanel<AccessControlConfiguration> {
  private final JCheckBox warn;

  private final ACLTableModel aclTableModel = new ACLTableModel();

  public ACLSettingsPanel() {
    super("访问控制");

    // a new range is asked for first: the table holds no empty rows
    EditableTablePanel tablePanel = new EditableTablePanel(aclTableModel, (parent, model) -> askRange(parent));
    // Sorts by the only column, the range itself.
    tablePanel.setSortColumn(0);
    tablePanel.getTable().setShowGrid(true);
    tablePanel.setDescription("此访问控制列表确定谁可以使用此Charles实例. 始终包括本地主机(此计算机). 默认访问控制列表为空, 意思是除了这台电脑没有人可以使用Charles.\n\n"
            + "如果要使其他计算机连接到此Charles实例,请在下面输入IP地址, 例如. 192.168.2.35 或 fe80::7751:8349:cfe2:d2cc. 您还可以指定子网, 例如. 192.168.2.0/24 或 fc00::/64.允许任何人访问Charles输入 0.0.0.0/0 用于IPv4 或 ::/0 for 用于IIPv6.");
    tablePanel.addTo(this);

    this.warn = new JCheckBox("提示允许未经授权的连接");
    this.add(warn);
  }

  /** A range typed by the user, or null; a wrong entry is refused with its message. */
  static IPRange askRange(Component parent) {
    String text = JOptionPane.showInputDialog(parent, "IP地址或子网, 例如 192.168.2.0/24:", "添加IP范围", JOptionPane.QUESTION_MESSAGE);
    // Cancelling gives null and whitespace-only input counts as a cancel, so both end the loop and
    // return null; only a successful parse returns a range.
    while (text != null && !text.trim().isEmpty()) {
      try {
        return new IPRange(text);
      } catch (IllegalArgumentException e) {
        // The error dialog shows the parser's message and pre-fills the rejected text so it can be
        // corrected; this overload returns Object, hence the cast.
        text = (String) JOptionPane.showInputDialog(parent, e.getMessage(), "添加IP范围", JOptionPane.ERROR_MESSAGE, null, null, text);
      }
    }
    return null;
  }

  @Override
  protected AccessControlConfiguration getConfiguration() {
    return ctx.getConfiguration().getAccessControlConfiguration();
  }

  @Override
  protected AccessControlConfiguration newConfiguration() {
    return new AccessControlConfiguration();
  }

  @Override
  protected void getPanelConfiguration(AccessControlConfiguration configuration) {
    configuration.setWarn(warn.isSelected());
    // The table rows become the configured ranges in their current order.
    configuration.setIpRanges(aclTableModel.getRows());
  }

  @Override
  protected void setPanelConfiguration(AccessControlConfiguration configuration) {
    warn.setSelected(configuration.isWarn());
    // Replaces every row, so a reload drops unsaved table edits.
    aclTableModel.setRows(CollectionUtils.toList(configuration.getIpRanges()));
  }

  @Override
  protected void configurationUpdated() {
    this.ctx.getProxyManager().refreshAccessControl();
  }

  /**
   * Shows one IPRange per row in a single column, and that column is editable.
   */
  class ACLTableModel extends AbstractRowsTableModel<IPRange> {
    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          // Returns the IPRange object itself, so its own rendering and the IPRange column class
          // decide how it appears.
          return rows.get(rowIndex);
      }

      return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return IPRange.class;
      }

      return null;
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "IP范围";
      }

      return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      switch (columnIndex) {
        case 0:
          return true;
      }

      return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      // Edits aimed past the last row are ignored rather than failing in rows.set.
      if (rowIndex >= rows.size())
        return;

      switch (columnIndex) {
        case 0:
          // Casting relies on the editor producing an IPRange, matching getColumnClass; marking
          // the model dirty records the change for saving.
          rows.set(rowIndex, (IPRange) aValue);
          this.setDirty();
          break;
      }
    }

    @Override
    public IPRange newRow() {
      // No blank rows exist; rows are added through askRange instead.
      return null;
    }
  }
}
