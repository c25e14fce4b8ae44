package com.xk72.charles.gui.settings;

import com.xk72.proxy.ProxyEntry;

import javax.swing.table.AbstractTableModel;

/** The protocols to configure: ticked where an external proxy is set for it. */
final class ExternalProxySettingsPanel$ProxyTypesTableModel extends AbstractTableModel {
    private final ExternalProxySettingsPanel panel;

    ExternalProxySettingsPanel$ProxyTypesTableModel(ExternalProxySettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public int getRowCount() {
        // Rows follow protocolKeys, and protocolDisplayNames and panel.configs are read with the
        // same row index.
        return ExternalProxySettingsPanel.protocolKeys.length;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 1) {
            return ExternalProxySettingsPanel.protocolDisplayNames[row];
        }
        ProxyEntry entry = panel.configs[row];
        // Ticked only when an entry exists with a non-empty host; a null entry or an empty host is
        // unticked.
        return entry != null && entry.getHost() != null && !entry.getHost().isEmpty();
    }
}
