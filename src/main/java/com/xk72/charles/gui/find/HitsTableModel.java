/*
 * Table model that lists search hits one per row, showing a 1-based row number, the hit node's
 * text, the hit's own text and a formatted start time for transaction hits. setHits replaces the
 * backing list and fires a full data change.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class HitsTableModel extends AbstractTableModel {
    /**
     * Date pattern for column 3; a new SimpleDateFormat is built on each call from this pattern.
     */
    private final static String DATE_FORMAT = "dd MMM yyyy HH:mm:ss.S";

    private java.util.List<ModelNodeHit> hits;

    public HitsTableModel() {
        hits = new ArrayList<ModelNodeHit>();
    }

    /**
     * Keeps the given list itself as the row source.
     */
    public HitsTableModel(List<ModelNodeHit> hits) {
        this.hits = hits;
    }

    public void setHits(java.util.List<ModelNodeHit> hits) {
        this.hits = hits;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return hits.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case 0:
                return Integer.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            case 3:
                return String.class;
        }

        return null;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "#";
            case 1:
                return "URL";
            case 2:
                return "Where";
            case 3:
                return "时间";
        }

        return null;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ModelNodeHit modelNodeHit = hits.get(row);

        switch (column) {
            // Column -1 is never displayed; it returns the hit object itself so callers can get
            // the hit for a row.
            case -1:
                return modelNodeHit;
            case 0:
                // Row index 0 displays as 1.
                return (row + 1);
            case 1:
                return modelNodeHit.getNode().toString();
            case 2:
                return modelNodeHit.toString();
            case 3:
                // Only Transaction nodes have a start time; any other node shows "-".
                return modelNodeHit.getNode() instanceof Transaction ? new SimpleDateFormat(DATE_FORMAT).format(((Transaction) modelNodeHit.getNode()).getStartTime()) : "-";
        }

        return null;
    }
}
