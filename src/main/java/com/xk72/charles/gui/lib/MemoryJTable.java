package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel$ColumnType;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table that remembers the order, width and visibility of its columns (under a preferences
 * key); the header's popup menu shows and hides columns and resets them.
 */
public class MemoryJTable extends JTable {
    private static final Preferences PREFS = Preferences.userNodeForPackage(MemoryJTable.class);

    /** True while a header button is held, i.e. columns may be moving or resizing. */
    boolean resizingColumns;
    /** True while the rows are sorted by some column. */
    boolean sorted;
    ColumnStates columnStates = new ColumnStates();
    /** Every model column by model index, shown or hidden. */
    TableColumn[] columns = new TableColumn[0];
    private final String key;
    private final boolean[] initialVisibility;
    /**
     * Set while the columns are rebuilt, so the move and margin events fired by the rebuild are
     * not saved as the user's layout.
     */
    private boolean restoring;

    public MemoryJTable(TableModel model, String key) {
        this(model, null, null, key);
    }

    public MemoryJTable(TableModel model, boolean[] visibility, RowSorter<? extends TableModel> sorter, String key) {
        super(model);
        this.key = key;
        this.initialVisibility = visibility;
        if (sorter != null) {
            setRowSorter(sorter);
            // Any sort key at all counts as sorted.
            sorter.addRowSorterListener(e -> sorted = !sorter.getSortKeys().isEmpty());
        }
        getTableHeader().addMouseListener(new ColumnHeaderMenuListener(this, sorter));
        getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // A move to the same index changes nothing, so it is not saved.
                if (e.getFromIndex() != e.getToIndex()) {
                    saveColumns();
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // Margin changes also come from layout. Widths are saved only while the user holds
                // a header button.
                if (resizingColumns) {
                    saveColumns();
                }
            }

            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
        });
        // JTable's constructor builds the columns before this class's fields are set. The key is
        // still null then, so setup has to run here.
        setupColumns();
    }

    /** Hook to size the columns when no remembered layout exists. */
    protected void layoutColumns() {
    }

    @Override
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        // Skipped during the superclass constructor, where the key is not yet assigned.
        if (key != null) {
            setupColumns();
        }
    }

    /** Captures the model's columns and applies the remembered or initial layout. */
    private void setupColumns() {
        TableColumnModel cm = getColumnModel();
        // Default columns come in model order, so columns[i] is the column for model index i.
        columns = new TableColumn[cm.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = cm.getColumn(i);
        }
        // A remembered layout is used only when its column count matches the model.
        columnStates = ColumnStates.load(key, columns.length);
        if (columnStates.isInitialised()) {
            applyStates();
            return;
        }
        int[] positions = null;
        if (getModel() instanceof ColumnPositionsProvider) {
            positions = ((ColumnPositionsProvider) getModel()).getInitialPositions();
        } else if (initialVisibility != null) {
            positions = new int[columns.length];
            for (int i = 0; i < positions.length; i++) {
                // A false entry hides the column (-1). Missing entries count as visible. For
                // example, {true, false} with 3 columns gives {0, -1, 2}.
                positions[i] = i < initialVisibility.length && !initialVisibility[i] ? -1 : i;
            }
        }
        // Initial positions of the wrong length are ignored, and the model order stays.
        if (positions != null && positions.length == columns.length) {
            ColumnStates initial = new ColumnStates();
            initial.positions = positions;
            // The initial layout is applied without becoming the remembered state. Nothing is
            // stored until the user changes a column.
            ColumnStates saved = columnStates;
            columnStates = initial;
            applyStates();
            columnStates = saved;
        }
        layoutColumns();
    }

    private void applyStates() {
        restoring = true;
        try {
            TableColumnModel cm = getColumnModel();
            // The column model is emptied and rebuilt from columns[] in position order.
            while (cm.getColumnCount() > 0) {
                cm.removeColumn(cm.getColumn(0));
            }
            Integer[] order = new Integer[columns.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            int[] positions = columnStates.positions;
            // Hidden columns (negative) sort first and are skipped. For example, positions {2, -1,
            // 0} add model column 2 first, then model column 0.
            Arrays.sort(order, (a, b) -> Integer.compare(positions[a], positions[b]));
            for (int i : order) {
                if (positions[i] >= 0) {
                    cm.addColumn(columns[i]);
                    // A missing or non-positive width leaves the column's default width.
                    if (columnStates.widths != null && columnStates.widths[i] > 0) {
                        columns[i].setPreferredWidth(columnStates.widths[i]);
                    }
                }
            }
        } finally {
            restoring = false;
        }
    }

    /** Shows or hides a model column (from the header menu) and remembers it. */
    void setColumnVisible(TableColumn column, boolean visible) {
        TableColumnModel cm = getColumnModel();
        boolean shown = false;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            // Columns are compared by identity, not by model index.
            shown |= cm.getColumn(i) == column;
        }
        if (visible && !shown) {
            cm.addColumn(column);
            // back towards its model position
            int target = 0;
            // The new column was appended last, so the loop stops before it. It goes after the
            // last shown column with a lower model index. For example, with 0 and 3 shown, adding
            // 2 gives 0, 2, 3.
            for (int i = 0; i < cm.getColumnCount() - 1; i++) {
                if (cm.getColumn(i).getModelIndex() < column.getModelIndex()) {
                    target = i + 1;
                }
            }
            cm.moveColumn(cm.getColumnCount() - 1, target);
        } else if (!visible && shown) {
            cm.removeColumn(column);
        }
        saveColumns();
    }

    /** Forgets the remembered layout and starts again from the model. */
    void resetColumns() {
        if (key != null) {
            // With the key removed, load finds nothing, so the rebuild falls back to the initial
            // layout.
            PREFS.remove(key);
        }
        createDefaultColumnsFromModel();
    }

    void clearSort() {
        if (getRowSorter() != null) {
            getRowSorter().setSortKeys(null);
        }
    }

    private void saveColumns() {
        // Nothing is saved during a rebuild, for tables without a key, or before the columns are
        // captured.
        if (restoring || key == null || columns.length == 0) {
            return;
        }
        TableColumnModel cm = getColumnModel();
        ColumnStates states = new ColumnStates();
        states.positions = new int[columns.length];
        states.widths = new int[columns.length];
        // Columns not in the view stay at -1, i.e. hidden.
        Arrays.fill(states.positions, -1);
        for (int v = 0; v < cm.getColumnCount(); v++) {
            for (int i = 0; i < columns.length; i++) {
                if (columns[i] == cm.getColumn(v)) {
                    states.positions[i] = v;
                }
            }
        }
        for (int i = 0; i < columns.length; i++) {
            // Hidden columns keep their last width, so showing them again restores it.
            states.widths[i] = columns[i].getWidth();
        }
        states.initialised = true;
        columnStates = states;
        // Stored as "position:width" per model column, e.g. "0:75,-1:100,1:60".
        PREFS.put(key, states.toString());
    }

    /** Per model column: view position (negative = hidden) and width. */
    static final class ColumnStates {
        int[] positions;
        int[] widths;
        private boolean initialised;

        boolean isInitialised() {
            return initialised;
        }

        /** "position:width" per column, comma separated. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < positions.length; i++) {
                sb.append(i > 0 ? "," : "").append(positions[i]).append(':').append(widths[i]);
            }
            return sb.toString();
        }

        static ColumnStates load(String key, int count) {
            ColumnStates states = new ColumnStates();
            String value = key != null ? PREFS.get(key, null) : null;
            String[] parts = value != null ? value.split(",") : new String[0];
            // A stored value with a different column count, or a model with no columns, leaves the
            // states uninitialised.
            if (parts.length != count || count == 0) {
                return states;
            }
            states.positions = new int[count];
            states.widths = new int[count];
            try {
                for (int i = 0; i < count; i++) {
                    String[] pw = parts[i].split(":");
                    states.positions[i] = Integer.parseInt(pw[0]);
                    states.widths[i] = Integer.parseInt(pw[1]);
                }
                states.initialised = true;
            } catch (RuntimeException e) {
                return new ColumnStates();
            }
            return states;
        }
    }

    /** Header menu: clear the sort. */
    static final class ClearSortAction extends AbstractAction {
        private final ColumnHeaderMenuListener menu;

        ClearSortAction(ColumnHeaderMenuListener menu, String name) {
            super(name);
            this.menu = menu;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            menu.table.clearSort();
        }
    }

    /** Header menu: add a column showing a request or response header. */
    static final class AddCustomColumnAction extends AbstractAction {
        private final ColumnHeaderMenuListener menu;
        private final ExtensibleSessionSequenceTableModel model;

        AddCustomColumnAction(ColumnHeaderMenuListener menu, String name, ExtensibleSessionSequenceTableModel model) {
            super(name);
            this.menu = menu;
            this.model = model;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JComboBox<ExtensibleSessionSequenceTableModel$ColumnType> type = new JComboBox<>(ExtensibleSessionSequenceTableModel$ColumnType.values());
            JTextField header = new JTextField(20);
            JPanel panel = new JPanel(FormUtils.createLayout());
            panel.add(new JLabel("类型:"));
            panel.add(type);
            panel.add(new JLabel("标头:"));
            panel.add(header);
            int result = JOptionPane.showConfirmDialog(menu.table, panel, (String) getValue(NAME), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // A blank header name adds nothing.
            if (result == JOptionPane.OK_OPTION && !header.getText().trim().isEmpty()) {
                model.addCustomColumn((ExtensibleSessionSequenceTableModel$ColumnType) type.getSelectedItem(), header.getText().trim());
            }
        }
    }

    /** Header menu: delete the custom column clicked on (a model index). */
    static final class DeleteCustomColumnAction extends AbstractAction {
        private final ExtensibleSessionSequenceTableModel model;
        private final int column;

        DeleteCustomColumnAction(ColumnHeaderMenuListener menu, String name, ExtensibleSessionSequenceTableModel model, int column) {
            super(name);
            this.model = model;
            this.column = column;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The column is a model index, fixed when the menu was built.
            model.removeCustomColumn(column);
        }
    }

    /** Header menu: forget the column layout. */
    static final class ResetColumnsAction extends AbstractAction {
        private final ColumnHeaderMenuListener menu;

        ResetColumnsAction(ColumnHeaderMenuListener menu, String name) {
            super(name);
            this.menu = menu;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            menu.table.resetColumns();
        }
    }
}
