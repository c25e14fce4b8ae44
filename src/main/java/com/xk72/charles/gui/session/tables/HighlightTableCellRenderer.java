package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.session.HighlightManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Paints the row in its highlight colour (from the highlight rules) when not selected. */
public class HighlightTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected rows keep the selection colour set by the superclass.
        if (!isSelected) {
            Color color = null;
            if (table.getModel() instanceof ExtensibleSessionSequenceTableModel && row < table.getRowCount()) {
                // row is a view index and must be converted to a model index, since the table can
                // be sorted.
                color = HighlightManager.getColor(((ExtensibleSessionSequenceTableModel) table.getModel()).getTransaction(table.convertRowIndexToModel(row)));
            }
            // The background is set on every call because the component is reused for every cell.
            // A highlight would otherwise carry over to the next row.
            setBackground(color != null ? color : table.getBackground());
        }
        return this;
    }
}
