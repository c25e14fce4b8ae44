/*
 * Table model that lists the context's profiles, with an active-flag column and a name column.
 * Every edit goes to the context as a restore, rename, create or delete. Then refresh reloads the
 * list and the current profile from the context and fires row events sized by how the list
 * changed. The profile named default cannot be renamed or removed, and the current one cannot be
 * removed; the row get, set and move methods are unsupported.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class ProfilesDialog$ProfilesTableModel extends AbstractTableModel
  implements EditableRowModel<String>
{
  private List<String> profiles = null;
  private String current = null;

  final ProfilesDialog dialog;

  public ProfilesDialog$ProfilesTableModel(ProfilesDialog owner)
  {
    dialog = owner;
    refresh();
  }

  private void refresh() {
    // Events come from the size change: going from 5 to 3 profiles reports rows 0-2 updated and
    // 3-4 deleted, while going from 3 to 5 reports 0-2 updated and 3-4 inserted.
    int oldSize = profiles == null ? 0 : profiles.size();
    profiles = dialog.ctx.getProfiles();
    current = dialog.ctx.getCurrentProfile();
    int newSize = profiles.size();
    if (newSize < oldSize)
    {
      fireTableRowsUpdated(0, newSize - 1);
      fireTableRowsDeleted(newSize, oldSize - 1);
    } else if (newSize > oldSize)
    {
      fireTableRowsUpdated(0, oldSize - 1);
      fireTableRowsInserted(oldSize, newSize - 1);
    }
    else {
      fireTableRowsUpdated(0, oldSize - 1);
    }
  }

  @Override
  public int getColumnCount()
  {
    return 2;
  }

  @Override
  public Class<?> getColumnClass(int column)
  {
    if (column == 0) {
      return Boolean.class;
    }
    return String.class;
  }

  @Override
  public String getColumnName(int column)
  {
    switch (column)
    {
      case 0:
        return "活动";
      case 1:
        return "名称";
    }

    return null;
  }

  @Override
  public int getRowCount()
  {
    return profiles.size();
  }

  @Override
  public Object getValueAt(int row, int column) {
    String name = profiles.get(row);
    switch (column)
    {
      case 0:
        return Boolean.valueOf(name.equals(current));
      case 1:
        return name;
    }

    return null;
  }

  @Override
  public boolean isCellEditable(int row, int column)
  {
    if (column == 1) {
      String name;
      return ((name = profiles.get(row)) != null) && (!"default".equals(name));
    }
    return true;
  }

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    String name = profiles.get(row);
    if (column == 0) {
      // Only ticking a row restores a profile; unticking does nothing, and the refresh below
      // redraws the old flag.
      if (Boolean.TRUE.equals(value)) {
        try {
          dialog.ctx.restoreProfile(name);
          // the restored settings take effect on the running proxy at once
          dialog.ctx.getProxyManager().applyChanges();
          // current changes only after restoring and applying both succeed, so on failure the flag
          // stays on the old profile.
          current = name;
        } catch (Exception e) {
          dialog.ctx.error("错误", "恢复配置文件时出错 " + name, e);
        }
      }
    } else if (column == 1) {
      String newName;
      if (!(newName = String.valueOf(value)).equals(name))
        try {
          dialog.ctx.renameProfile(name, newName);
          profiles.set(row, newName);
          // Re-read because renaming the active profile changes the current profile's name.
          current = dialog.ctx.getCurrentProfile();
        } catch (Exception e) {
          dialog.ctx.error("错误", "重命名配置文件时出错", e);
        }
    }
    refresh();
  }

  @Override
  public String newRow() {
    String name = "无标题";
    // Tries the base name first, then Untitled 0, Untitled 1 and so on, until one is not among the
    // context's profiles.
    for (int i = 0; dialog.ctx.getProfiles().contains(name); i++) name = "Untitled " + i;
    return name;
  }

  @Override
  public int addRow(String name)
  {
    try {
      dialog.ctx.createProfile(name);
    } catch (Exception e) {
      dialog.ctx.error("错误", "创建配置文件时出错 " + name, e);
    }
    refresh();
    // Gives -1 when creation failed and the name never appeared in the list.
    return profiles.indexOf(name);
  }

  @Override
  public boolean isRemovable(int row)
  {
    String name;
    return ((name = profiles.get(row)) != null) && (!name.equals("default")) && (!name.equals(current));
  }

  @Override
  public void removeRows(int[] selectedRows, int[] removableRows)
  {
    String message = "确实要删除所有选定的配置文件吗?此操作无法撤消.";
    // Differing lengths mean some selected rows were filtered out as not removable, so the warning
    // explains why.
    if (selectedRows.length != removableRows.length) message = message + " 请注意,默认配置文件和当前活动的配置文件无法删除.";
    if (JOptionPane.OK_OPTION == ExtendedJOptionPane.showConfirm(dialog, message, "删除配置文件", JOptionPane.WARNING_MESSAGE, JOptionPane.OK_CANCEL_OPTION))
    {
      for (int row : removableRows) {
        // Names come from the list as it was before the loop, and refresh replaces that list only
        // afterwards, so row indices stay valid while deleting. Each failure is reported and the
        // loop goes on.
        String name = profiles.get(row);
        try {
          dialog.ctx.deleteProfile(name);
        } catch (Exception e) {
          dialog.ctx.error("错误", "删除配置文件时出错 " + name, e);
        }
      }
      refresh();
    }
  }

  @Override
  public String getRowAt(int row)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRowAt(int row, String value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int[] moveRows(int[] rows, int target) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<String> getRows() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setRows(List<String> rows)
  {
    throw new UnsupportedOperationException();
  }
}
