package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows a table model's rows sorted by one column, chosen by clicking the header (again to
 * reverse). Footer rows of a FooterRowsTableModel stay last; a ComparableTableModel supplies the
 * values to sort by.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
    /**
     * index maps each shown row to a model row; its length is the shown row count.
     */
    private final TableModel model;
    private int[] index = new int[0];
    /**
     * -1 means unsorted: rows appear in model order.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    public TableSorter(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
        reindex();
    }

    public TableModel getModel() {
        return model;
    }

    /** The model row shown in the given row. */
    public int modelIndex(int row) {
        return index[row];
    }

    private void sortByColumn(int column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        reindex();
        fireTableDataChanged();
    }

    public void addMouseListenerToHeaderInTable(JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int view = table.getColumnModel().getColumnIndexAtX(e.getX());
                // Only single clicks sort. A new column starts ascending; the same column flips
                // direction each click.
                if (view < 0 || e.getClickCount() != 1) {
                    return;
                }
                int column = table.convertColumnIndexToModel(view);
                sortByColumn(column, column != sortColumn || !ascending);
            }
        });
    }

    /**
     * Any model change may move every row, so the index is always rebuilt. A header-row event
     * means the columns may have changed too.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        reindex();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void reindex() {
        int rows = model.getRowCount();
        // Footer count is capped at the row count. Five rows with one footer sort rows 0–3, and
        // index[4] stays 4.
        int footer = model instanceof FooterRowsTableModel ? Math.min(((FooterRowsTableModel) model).getFooterRows(), rows) : 0;
        Integer[] body = new Integer[rows - footer];
        for (int i = 0; i < body.length; i++) {
            body[i] = i;
        }
        // The column count is checked again because the model's columns can shrink after a sort
        // was chosen.
        if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
            Comparator<Integer> c = (a, b) -> {
                Object x = value(a);
                Object y = value(b);
                // Nulls sort first when ascending and last when descending.
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                // compareTo is used only when y is an instance of x's class; mixed types fall back
                // to case-insensitive text.
                if (x instanceof Comparable && x.getClass().isInstance(y)) {
                    return ((Comparable) x).compareTo(y);
                }
                return x.toString().compareToIgnoreCase(y.toString());
            };
            // The object sort is stable, so equal values keep model order.
            Arrays.sort(body, ascending ? c : c.reversed());
        }
        index = new int[rows];
        for (int i = 0; i < rows; i++) {
            index[i] = i < body.length ? body[i] : i;
        }
    }

    /**
     * row is a model row. A ComparableTableModel can sort by a value other than the one displayed.
     */
    private Object value(int row) {
        return model instanceof ComparableTableModel ? ((ComparableTableModel) model).getComparableValueAt(row, sortColumn) : model.getValueAt(row, sortColumn);
    }

    @Override
    public int getRowCount() {
        return index.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(index[row], column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(index[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, index[row], column);
    }
}
