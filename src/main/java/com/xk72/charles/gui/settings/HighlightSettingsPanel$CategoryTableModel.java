/*
 * Presents highlight categories as three table columns: the colour as a Color, the location, and
 * one text summary of all conditions. The summary joins each condition's toString with " and ".
 * newRow gives the shared rows-table base class a newly constructed category when a row is needed.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$Category;
import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.awt.Color;
import java.util.List;

/**
 * Table model for the list of highlight categories
 */
class HighlightSettingsPanel$CategoryTableModel extends AbstractRowsTableModel<CategoryConfiguration$Category> {
    @Override
    public int getColumnCount() {
        // Must stay in step with the three cases in getValueAt, getColumnClass and getColumnName.
        return 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rows comes from the base class; a rowIndex outside its size makes get throw.
        CategoryConfiguration$Category row = rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return row.getColor();
            case 1:
                return row.getLocation();
            case 2:
                return conditionsSummary(row.getConditions());
        }
        return null;
    }

    /**
     * A null or empty list gives null, and a single condition gives its own toString. For
     * conditions A, B and C the loop builds "A and B and C".
     */
    private static String conditionsSummary(List<CategoryConfiguration$CategoryCondition> conditions) {
        if (conditions == null) return null;
        switch (conditions.size()) {
            case 0:
                return null;
            case 1:
                return conditions.get(0).toString();
            default:
                boolean first = true;
                StringBuilder buffer = new StringBuilder();
                for (CategoryConfiguration$CategoryCondition condition : conditions) {
                    // The first flag puts the separator only between items, never before the first
                    // one.
                    if (first) first = false;
                    else buffer.append(" and ");
                    buffer.append(condition);
                }
                return buffer.toString();
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Matches the Color objects that getValueAt returns for column 0.
                return Color.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            default:
                return null;
        }
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "颜色";
            case 1:
                return "位置";
            case 2:
                return "条件";
            default:
                return null;
        }
    }

    @Override
    public CategoryConfiguration$Category newRow() {
        return new CategoryConfiguration$Category();
    }
}
