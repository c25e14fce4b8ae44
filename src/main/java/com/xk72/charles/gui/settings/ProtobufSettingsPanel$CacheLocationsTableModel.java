/*
 * Shows the locations held in a descriptor cache as a one-column table of URI strings. The
 * constructor takes a snapshot of the cache's location list through refresh. Each later refresh
 * replaces that snapshot and tells the attached tables that all data changed. getValueAt and
 * getRowCount read only the snapshot, never the live cache.
 */
package com.xk72.charles.gui.settings;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.xk72.util.DescriptorCache;

import java.net.URI;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class ProtobufSettingsPanel$CacheLocationsTableModel extends AbstractTableModel {
    private final DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache;
    private List<URI> cached;

    ProtobufSettingsPanel$CacheLocationsTableModel(DescriptorCache<DescriptorProtos.FileDescriptorSet, Descriptors.DescriptorValidationException> cache) {
        super();
        this.cache = cache;
        refresh();
    }

    public void refresh() {
        cached = cache.getCachedLocations();
        fireTableDataChanged();
    }

    public Object getValueAt(int row, int column) {
        try {
            URI key = cached.get(row);
            return switch (column) {
                case 0 -> key.toString();
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    public int getRowCount() {
        return cached.size();
    }

    public int getColumnCount() {
        return 1;
    }

    public Class<?> getColumnClass(int column) {
        return String.class;
    }

    public String getColumnName(int column) {
        return "当前缓存的资源";
    }
}
