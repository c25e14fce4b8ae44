package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

/** The sequence navigator as a table (below or above the detail view). */
public class SequenceTable extends NavigatorContext<ModelNode> {
    private final SequenceTableModel model;
    private final MemoryJTable table;

    public SequenceTable(SequenceTableModel model) {
        this.model = model;
        table = new MemoryJTable(model, "SequenceTable.TABLE_COLUMN_STATES");
        table.setAutoCreateRowSorter(true);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Integer gets its own registration; otherwise JTable's Number renderer would serve the
        // code column without highlighting.
        table.setDefaultRenderer(Object.class, new HighlightTableCellRenderer());
        table.setDefaultRenderer(Integer.class, new HighlightTableCellRenderer());
        table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
        // Long is the duration column's class and SizeValue the size column's, as listed in
        // CLASSES.
        table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
        table.setDefaultRenderer(SizeValue.class, new SizeTableCellRenderer());
        table.setDragEnabled(true);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Fires once per finished selection change, not for every step of a drag.
            if (!e.getValueIsAdjusting()) {
                fireSelectionChanged();
            }
        });
        model.addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.INSERT && model.getHost() != null && model.getHost().isAutoScroll()) {
                // The model row is captured now, and scrolling waits until the sorter has seen the
                // insert. By then the rows may have been cleared, or the row may be filtered out,
                // in which case convertRowIndexToView returns -1.
                int lastModelRow = e.getLastRow();
                SwingUtilities.invokeLater(() -> {
                    if (lastModelRow < 0 || lastModelRow >= model.getRowCount()) {
                        return;
                    }
                    int last = table.convertRowIndexToView(lastModelRow);
                    if (last >= 0) {
                        table.scrollRectToVisible(table.getCellRect(last, 0, true));
                    }
                });
            }
        });
        register(table);
    }

    public JComponent getComponent() {
        return table;
    }

    public Object getModel() {
        return model;
    }

    public ModelNode[] getSelection() {
        // These are view indexes, converted before lookup. Returns null rather than an empty array
        // when nothing is selected.
        int[] selected = table.getSelectedRows();
        if (selected.length == 0) {
            return null;
        }
        List<ModelNode> nodes = new ArrayList<>();
        for (int row : selected) {
            ModelNode node = model.getTransaction(table.convertRowIndexToModel(row));
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes.isEmpty() ? null : nodes.toArray(new ModelNode[0]);
    }

    public boolean selectNode(ModelNode node) {
        return selectNodes(new ModelNode[]{node});
    }

    public boolean selectNodes(ModelNode[] nodes) {
        ListSelectionModel selection = table.getSelectionModel();
        // While adjusting, the listener above stays quiet, so the whole batch fires one selection
        // change.
        selection.setValueIsAdjusting(true);
        selection.clearSelection();
        int first = -1;
        for (ModelNode node : nodes) {
            int row = model.indexOf(node);
            if (row >= 0) {
                row = table.convertRowIndexToView(row);
                selection.addSelectionInterval(row, row);
                // The first node of the argument that is found is scrolled to, not the topmost
                // row.
                first = first < 0 ? row : first;
            }
        }
        selection.setValueIsAdjusting(false);
        if (first >= 0) {
            table.scrollRectToVisible(table.getCellRect(first, 0, true));
        }
        return first >= 0;
    }
}
