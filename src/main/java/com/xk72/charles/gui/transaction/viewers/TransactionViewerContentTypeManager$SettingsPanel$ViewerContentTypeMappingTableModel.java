/*
 * Table model that shows one viewer content-type mapping per row, in three columns: the location,
 * then the request and response viewer types by display name. Rows live in the inherited rows
 * list, and newRow supplies a blank mapping when the base model needs one.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel
    extends AbstractRowsTableModel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

    /**
     * The enclosing settings panel, passed in by the constructor.
     */
    final TransactionViewerContentTypeManager$SettingsPanel settingsPanel;

    TransactionViewerContentTypeManager$SettingsPanel$ViewerContentTypeMappingTableModel(
        TransactionViewerContentTypeManager$SettingsPanel outer) {
        super();
        settingsPanel = outer;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = rows.get(row);
        switch (column) {
            case 0:
                return mapping.getLocation();
            case 1:
                // A mapping with no request type configured shows an empty cell instead of failing
                // on getType; the response column below works the same way.
                if (mapping.getRequestType() == null) {
                    return null;
                }
                return mapping.getRequestType().getType().getDisplayName();
            case 2:
                if (mapping.getResponseType() == null) {
                    return null;
                }
                return mapping.getResponseType().getType().getDisplayName();
        }
        // Column indexes outside 0 to 2 give null here and in the two methods below.
        return null;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 0:
                // All three columns are String, the type columns too, because getValueAt returns
                // display names rather than enum values.
                return String.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
        }
        return null;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "位置";
            case 1:
                return "请求类型";
            case 2:
                return "响应类型";
        }
        return null;
    }

    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping newRow() {
        // A fresh mapping with no location or types set yet.
        return new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
    }

}
