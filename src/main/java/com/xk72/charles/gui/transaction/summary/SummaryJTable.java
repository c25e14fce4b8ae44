package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.FooterRowsTableModel;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableSorter;

import java.awt.Component;
import java.awt.Font;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * The summary table; its footer row (the totals) is drawn in bold.
 */
public class SummaryJTable extends MemoryJTable {
    public SummaryJTable(TableModel model, String columnStatesKey) {
        super(model, columnStatesKey);
    }

    /**
     * The view row is mapped through the sorter first, so the totals stay bold wherever sorting
     * puts them. Footer rows are the last getFooterRows() rows of the model. For example, 10 rows
     * with 1 footer makes only model row 9 bold.
     */
    private boolean isFooterRow(int row) {
        TableModel model = getModel();
        if (model instanceof TableSorter) {
            row = ((TableSorter) model).modelIndex(row);
            model = ((TableSorter) model).getModel();
        }
        return model instanceof FooterRowsTableModel
                && row >= model.getRowCount() - ((FooterRowsTableModel) model).getFooterRows();
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (isFooterRow(row)) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
        return c;
    }
}
