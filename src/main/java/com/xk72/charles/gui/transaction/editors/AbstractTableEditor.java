package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits name and value pairs in a table (add and remove from its popup); the pairs are written
 * back only when one was edited.
 */
public abstract class AbstractTableEditor extends AbstractTransactionViewer {
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"名称", "值"}, 0);
    private final JTable table = new JTable(model);
    private Transaction transaction;
    private int type;
    private boolean loading, changed;

    protected AbstractTableEditor() {
        configureTable(table);
        // Every model change fires this, including the rows that load adds; the loading flag keeps
        // those from counting, so only a user's edit marks the table changed.
        model.addTableModelListener(e -> changed |= !loading);
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
    }

    private void popup(MouseEvent e) {
        // Swing platforms differ on whether press or release is the popup trigger, so both events
        // call this. There is no menu once reset has cleared the transaction.
        if (!e.isPopupTrigger() || transaction == null) {
            return;
        }
        int row = table.rowAtPoint(e.getPoint());
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction("添加") {
            public void actionPerformed(ActionEvent ev) {
                // An open cell editor is committed first, so its value lands in its own row before
                // the rows shift.
                TableUtils.stopEditing(table);
                // The new row goes below the clicked row. A click below the last row gives -1 and
                // appends at the end.
                model.insertRow(row < 0 ? model.getRowCount() : row + 1, new Object[]{"", ""});
            }
        });
        if (row >= 0) {
            menu.add(new AbstractAction("删除") {
                public void actionPerformed(ActionEvent ev) {
                    TableUtils.stopEditing(table);
                    // Removes the selection if there is one, else just the clicked row.
                    int[] rows = table.getSelectedRows().length > 0 ? table.getSelectedRows() : new int[]{row};
                    // Removes from the highest index down, so each removal leaves the indices
                    // still to go unchanged.
                    for (int i = rows.length - 1; i >= 0; i--) {
                        model.removeRow(rows[i]);
                    }
                }
            });
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    @Override
    public boolean isEditable(Transaction transaction, int type) {
        return true;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return ViewerUtils.getHeaders(transaction, type) != null && accepts(transaction, type);
    }

    protected abstract boolean accepts(Transaction transaction, int type);

    protected abstract List<String[]> read(Transaction transaction, int type);

    protected abstract void write(Transaction transaction, int type, List<String[]> pairs);

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        this.transaction = transaction;
        this.type = type;
        load(read(transaction, type));
        return new ViewerPanel(table, null, table.getTableHeader());
    }

    private void load(List<String[]> pairs) {
        loading = true;
        try {
            model.setRowCount(0);
            for (String[] pair : pairs) {
                model.addRow(pair);
            }
        } finally {
            loading = false;
        }
        // The edited flag is reset after the load's own changes have fired.
        changed = false;
    }

    @Override
    public boolean commitChanges(boolean force) {
        // A cell still being edited is committed first, so its value counts toward changed and is
        // read below.
        TableUtils.stopEditing(table);
        if (transaction == null || !changed) {
            return true;
        }
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // Names are trimmed and a row with a blank name is dropped. Values are kept as typed.
            String name = String.valueOf(model.getValueAt(i, 0)).trim();
            if (!name.isEmpty()) {
                pairs.add(new String[]{name, String.valueOf(model.getValueAt(i, 1))});
            }
        }
        write(transaction, type, pairs);
        changed = false;
        return true;
    }

    @Override
    public void reset() {
        // Cleared first so that the popup and commitChanges do nothing until the next
        // createViewerComponent.
        transaction = null;
        load(new ArrayList<>());
    }
}
