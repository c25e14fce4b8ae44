package com.xk72.charles.gui.transaction.viewers.gen;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The headers table; a cell too long for its column shows whole in the tool tip.
 */
final class HeadersViewer$1 extends JTable {
    HeadersViewer$1(HeadersViewer viewer, TableModel model) {
        super(model);
        setToolTipText("");
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        int row = rowAtPoint(e.getPoint()), column = columnAtPoint(e.getPoint());
        Object value = row < 0 || column < 0 ? null : getValueAt(row, column);
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }
}
