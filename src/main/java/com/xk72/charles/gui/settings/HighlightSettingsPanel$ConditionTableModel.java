/*
 * Shows category conditions in two columns. The field column holds the type, plus the header name
 * for the two header types. The condition column holds the value after "=", or after "!=" when the
 * condition is negated.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

/**
 * Table model for the list of category conditions
 */
class HighlightSettingsPanel$ConditionTableModel extends AbstractRowsTableModel<CategoryConfiguration$CategoryCondition> {
    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        CategoryConfiguration$CategoryCondition row = rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                if (row.getType() != null) {
                    switch (row.getType()) {
                        case REQUEST_HEADER:
                        case RESPONSE_HEADER:
                            // A RESPONSE_HEADER condition named Content-Type shows as the type's
                            // text followed by ": Content-Type".
                            return row.getType().toString() + ": " + row.getName();
                        case REQUEST_METHOD:
                        case RESPONSE_CODE:
                        case TAG:
                            return row.getType().toString();
                        // Any other constant, and a null type, give an empty field cell.
                        default:
                            return null;
                    }
                } else return null;
            case 1:
                // Negate true with value "404" gives "!= 404"; a null value is concatenated as "=
                // null".
                return row.isNegate() ? "!= " + row.getValue() : "= " + row.getValue();
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Both columns hold text, matching the Strings that getValueAt builds.
        switch (columnIndex) {
            case 0:
                return String.class;
            case 1:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "字段";
            case 1:
                return "条件";
            default:
                return null;
        }
    }

    @Override
    public CategoryConfiguration$CategoryCondition newRow() {
        // Newly constructed condition for the base class when a row is added.
        return new CategoryConfiguration$CategoryCondition();
    }
}
