package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows the name column (0) in bold and the values plainly. */
public class NameValueTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, selected, focus, row, column);
        // The model index is used so the name column stays bold after columns are reordered. The
        // font is set on every call because the renderer component is reused for every cell.
        c.setFont(table.convertColumnIndexToModel(column) == 0 ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
        return c;
    }
}
