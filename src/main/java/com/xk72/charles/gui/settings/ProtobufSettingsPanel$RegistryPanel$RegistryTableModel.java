/*
 * Lists the entries of the shared protobuf descriptor registry in a read-only one-column table and
 * lets the user add and remove descriptor files through the EditableRowModel contract. newRow asks
 * for a file with a chooser, and addRow loads that file into the registry. removeRows deletes
 * entries from the registry. addRow and removeRows both re-read the catalog through
 * reloadDescriptors, which fires row events matching the change in size. Moving, reading or
 * replacing rows as files throws UnsupportedOperationException.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.protobuf.DescriptorEntry;
import com.xk72.protobuf.DescriptorRegistry2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$RegistryPanel$RegistryTableModel extends AbstractTableModel implements EditableRowModel<File> {
    private DescriptorRegistry2 registry = AbstractProtocolBuffersViewer.getDescriptorRegistry();
    private DescriptorEntry[] descriptors;
    final ProtobufSettingsPanel$RegistryPanel owner;

    public ProtobufSettingsPanel$RegistryPanel$RegistryTableModel(ProtobufSettingsPanel$RegistryPanel owner) {
        super();
        this.owner = owner;
        reloadDescriptors();
    }

    private void reloadDescriptors() {
        // On the first call, from the constructor, the old size counts as zero.
        int oldCount = descriptors == null ? 0 : descriptors.length;

        descriptors = registry.getCatalog().getEntries();
        int newCount = descriptors.length;

        // Events follow the change in size: going from 5 entries to 3 fires an update for rows 0-2
        // and a delete for rows 3-4, and going from 3 to 5 fires an update for rows 0-2 and an
        // insert for rows 3-4.
        if (newCount < oldCount) {
            fireTableRowsUpdated(0, newCount - 1);
            fireTableRowsDeleted(newCount, oldCount - 1);
        } else if (newCount > oldCount) {
            fireTableRowsUpdated(0, oldCount - 1);
            fireTableRowsInserted(oldCount, newCount - 1);
        } else {
            fireTableRowsUpdated(0, oldCount - 1);
        }
    }

    public int getColumnCount() {
        return 1;
    }

    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    public String getColumnName(int column) {
        return switch (column) {
            case 0 -> "描述符";
            default -> null;
        };
    }

    public int getRowCount() {
        return descriptors.length;
    }

    public Object getValueAt(int row, int column)
    {
        DescriptorEntry e = descriptors[row];

        return switch (column) {
            case 0 -> e.name;
            default -> null;
        };
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    public File newRow() {
        JFileChooser fc = FileChooserFactory.createFileChooser();
        fc.setAcceptAllFileFilterUsed(true);

        ExtensionFileFilter eff = new ExtensionFileFilter("desc");
        fc.addChoosableFileFilter(eff);
        fc.setFileFilter(eff);

        // Cancelling the dialog returns null, which addRow treats as nothing to add.
        if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        } else {
            return null;
        }
    }

    public int addRow(File rowObject) {
        if (rowObject == null) {
            return -1;
        }
        try {
            // The stream is closed before the catalog is re-read. The registry stores the file
            // under its base name, and the loop below finds the new row by that same name.
            try (InputStream is = new FileInputStream(rowObject)) {
                registry.addDescriptor(rowObject.getName(), is);
            }
            reloadDescriptors();

            // Returns the first model row whose name matches the file name, or -1 if none does;
            // any failure while reading or registering is reported to the user and also yields -1.
            for (int i = 0; i < descriptors.length; i++) {
                if (rowObject.getName().equals(descriptors[i].name)) {
                    return i;
                }
            }
        } catch (Exception e) {
            owner.ctx.error("错误", "添加描述符时出错 " + rowObject.getName() + ".  发生此错误的最可能原因是上载的文件不是有效的描述符或缺少必需的依赖项.  您可以先上传任何必需的描述符,然后重试.", e);
        }
        return -1;
    }

    public boolean isRemovable(int row) {
        // Rows 0 and 1 always report as not removable.
        return row > 1;
    }

    public void removeRows(int[] viewRows, int[] modelRows) {
        // Each row is removed on its own, so a failure is reported to the user and does not stop
        // the rest. The model rows index the array as it stood before the loop, and the catalog is
        // re-read once at the end.
        for (int row : modelRows) {
            DescriptorEntry e = descriptors[row];
            try {
                registry.removeDescriptor(e);
            } catch (Exception e2) {
                owner.ctx.error("错误", "删除描述符时出错 " + e.name + ".  出现此错误的最可能原因是您尝试删除的描述符包含其余描述符之一所需的定义.", e2);
            }
        }
        reloadDescriptors();
    }

    public int[] moveRows(int[] viewIndexes, int i) {
        throw new UnsupportedOperationException();
    }

    public File getRowAt(int i) {
        throw new UnsupportedOperationException();
    }

    public java.util.List<File> getRows() {
        throw new UnsupportedOperationException();
    }

    public void setRowAt(int row, File r) {
        throw new UnsupportedOperationException();
    }

    public void setRows(java.util.List<File> l) {
        throw new UnsupportedOperationException();
    }
}
