package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * A table of editable rows with Add/Remove (and optional Edit, Duplicate, Import, Export) buttons,
 * an optional description, and an optional form panel that edits one row in a dialog.
 */
public class EditableTablePanel<T> {
    /**
     * Bit flags combined with |, e.g. ADD | REMOVE | EDIT = 11.
     */
    public static final int EDIT = 1;
    public static final int ADD = 2;
    public static final int REMOVE = 8;
    public static final int DUPLICATE = 32;
    public static final int IMPORT = 64;
    public static final int EXPORT = 128;

    protected final JTable table;
    protected final EditableRowModel<T> model;
    protected PanelHelp<T> panelHelp;
    protected int buttonWidth;
    private final RowSourceOptions<T> rowSource;
    private AbstractSettingsFormPanel<T> formPanel;
    private Component owner;
    private String description;
    private int editColumn = -1;
    /**
     * By default only Add and Remove are shown.
     */
    private int options = ADD | REMOVE;
    /**
     * Used as both the minimum and preferred height of the table area.
     */
    private int tableHeight = 150;
    private final List<JButton> buttons = new ArrayList<>();

    public EditableTablePanel(EditableRowModel<T> model) {
        this(model, null, null);
    }

    public EditableTablePanel(EditableRowModel<T> model, RowSourceOptions<T> rowSource) {
        this(model, rowSource, null);
    }

    /**
     * A given sorter is installed on the table; null leaves it unsorted until setSortColumn.
     */
    public EditableTablePanel(EditableRowModel<T> model, RowSourceOptions<T> rowSource, TableRowSorter<?> sorter) {
        this.model = model;
        this.rowSource = rowSource;
        this.table = new JTable(model);
        if (sorter != null) {
            table.setRowSorter(sorter);
        }
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TableUtils.configureTable(table);
        // Default help takes new rows from the row source or the model and edits them in the form
        // panel.
        this.panelHelp = new DefaultHelp();
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                // Double-click edits only with a form panel; the view row is converted to the
                // model row for sorted tables.
                if (e.getClickCount() == 2 && row >= 0 && panelHelp != null && formPanel != null) {
                    panelHelp.editRow(table, table.convertRowIndexToModel(row));
                }
            }
        });
    }

    public JTable getTable() {
        return table;
    }

    public void setSortColumn(int column) {
        RowSorter<?> sorter = table.getRowSorter();
        if (sorter == null) {
            // Without a sorter one is created, so sort keys can be set.
            table.setAutoCreateRowSorter(true);
            sorter = table.getRowSorter();
        }
        // Replaces any existing sort keys with an ascending sort on this model column.
        sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(column, SortOrder.ASCENDING)));
    }

    /** The column whose cell is edited straight after a row is added (without a form panel). */
    public void setEditColumn(int column) {
        this.editColumn = column;
    }

    /** Which buttons to show: a sum of ADD, REMOVE, EDIT, DUPLICATE, IMPORT, EXPORT. */
    public void setOptions(int options) {
        // Replaces the flags entirely, so EDIT from an earlier setFormPanel is lost unless
        // included; read when addTo builds the buttons.
        this.options = options;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Replaces how the buttons add and edit rows; null leaves only the model's own rows. */
    public void setHelp(PanelHelp<T> help) {
        this.panelHelp = help;
    }

    /** The component the edit dialogs belong to. */
    public void setOwner(Component owner) {
        this.owner = owner;
    }

    public void setFormPanel(AbstractSettingsFormPanel<T> formPanel) {
        this.formPanel = formPanel;
        // Setting a form panel also turns on the Edit button.
        this.options |= EDIT;
    }

    /** Height of the table area in pixels. */
    public void setDividerLocation(int height) {
        this.tableHeight = height;
    }

    public void setTableEnabled(boolean enabled) {
        table.setEnabled(enabled);
        for (JButton b : buttons) {
            b.setEnabled(enabled);
        }
        // Recomputes from the selection, so enabling does not turn on row buttons while nothing is
        // selected.
        updateButtons();
    }

    public void addTableListener(MouseListener listener) {
        table.addMouseListener(listener);
    }

    public void addTo(JPanel parent) {
        addTo(parent, "grow,push");
    }

    /**
     * Description, options, height and form panel must be set before this, as the panel is built
     * from them here.
     */
    public void addTo(JPanel parent, String constraints) {
        JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][fill,grow][]"));
        if (description != null) {
            panel.add(FormUtils.createBlurb(description), "width 200lp:400lp:");
        }
        // e.g. the default gives "height 150px:150px:", minimum and preferred both 150.
        panel.add(new JScrollPane(table), "height " + tableHeight + "px:" + tableHeight + "px:");
        panel.add(createButtonPanel());
        // Button states follow the selection from now on.
        table.getSelectionModel().addListSelectionListener(e -> updateButtons());
        updateButtons();
        parent.add(panel, constraints);
    }

    /** Call once the window is shown: selects the first row and focuses the table. */
    public void finishSetup() {
        // Keeps an existing selection; an empty table leaves nothing selected.
        if (table.getRowCount() > 0 && table.getSelectedRow() < 0) {
            table.setRowSelectionInterval(0, 0);
        }
        table.requestFocusInWindow();
    }

    protected JPanel createButtonPanel() {
        // Add and Remove are always built, then removed below when their flag is off.
        JPanel panel = createAddRemovePanel(table, (options & ADD) != 0 ? panelHelp : null, buttonWidth);
        // Edit needs both the EDIT flag and a form panel.
        if ((options & EDIT) != 0 && formPanel != null) {
            addButton(panel, "编辑", () -> {
                int row = table.getSelectedRow();
                if (row >= 0 && panelHelp != null) {
                    panelHelp.editRow(table, table.convertRowIndexToModel(row));
                }
            });
        }
        if ((options & DUPLICATE) != 0) {
            addButton(panel, "复制", () -> {
                int row = table.getSelectedRow();
                if (row >= 0) {
                    duplicateRow(table.convertRowIndexToModel(row));
                }
            });
        }
        if ((options & IMPORT) != 0) {
            addButton(panel, "导入", this::importRows);
        }
        if ((options & EXPORT) != 0) {
            addButton(panel, "导出", this::exportRows);
        }
        // Collects every button for setTableEnabled and updateButtons.
        for (Component c : panel.getComponents()) {
            if (c instanceof JButton) {
                buttons.add((JButton) c);
            }
        }
        if ((options & REMOVE) == 0) {
            for (Component c : panel.getComponents()) {
                // Matched by label, which must equal the text set in createAddRemovePanel.
                if (c instanceof JButton && "删除".equals(((JButton) c).getText())) {
                    panel.remove(c);
                }
            }
        }
        if ((options & ADD) == 0) {
            for (Component c : panel.getComponents()) {
                if (c instanceof JButton && "添加".equals(((JButton) c).getText())) {
                    panel.remove(c);
                }
            }
        }
        return panel;
    }

    /**
     * "wmin button" uses the layout's standard minimum button width.
     */
    private static void addButton(JPanel panel, String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        panel.add(button, "wmin button");
    }

    /** Hook of the DUPLICATE button: adds a copy of the model row. */
    protected void duplicateRow(int row) {
    }

    /** Hook of the IMPORT button. */
    protected void importRows() {
    }

    /** Hook of the EXPORT button. */
    protected void exportRows() {
    }

    private void updateButtons() {
        boolean enabled = table.isEnabled();
        boolean selected = table.getSelectedRow() >= 0;
        for (JButton b : buttons) {
            String text = b.getText();
            // Remove, Edit and Duplicate need a selected row; the others only need the table
            // enabled. Labels must match the buttons' text.
            boolean needsRow = "删除".equals(text) || "编辑".equals(text) || "复制".equals(text);
            b.setEnabled(enabled && (!needsRow || selected));
        }
    }

    /**
     * Add and Remove buttons for a table over an EditableRowModel. Add uses the help when given,
     * otherwise the model's new row; Remove removes the selected rows the model lets go.
     */
    @SuppressWarnings("unchecked")
    public static <T> JPanel createAddRemovePanel(JTable table, PanelHelp<T> help, int buttonWidth) {
        JPanel panel = new JPanel(new MigLayout("ins 0", "", ""));
        // 0 or less uses the standard button width; e.g. 80 gives "wmin 80px".
        String width = buttonWidth > 0 ? "wmin " + buttonWidth + "px" : "wmin button";
        // The table's model must implement EditableRowModel, or this cast throws.
        EditableRowModel<T> model = (EditableRowModel<T>) table.getModel();
        JButton add = new JButton("添加");
        add.addActionListener(e -> {
            // -1 means nothing was added; select then does nothing.
            int row = -1;
            if (help != null) {
                row = help.addRow(table);
            } else {
                // a model may ask the user for its new row and get nothing
                T value = model.newRow();
                if (value != null) {
                    row = model.addRow(value);
                }
            }
            select(table, row);
        });
        JButton remove = new JButton("删除");
        remove.addActionListener(e -> {
            // An open cell editor is cancelled first, so its value is not written into a row being
            // removed or shifted.
            if (table.isEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
            int[] view = table.getSelectedRows();
            int[] selected = new int[view.length];
            List<Integer> removable = new ArrayList<>();
            for (int i = 0; i < view.length; i++) {
                // View rows become model indices; removable keeps those the model lets go.
                selected[i] = table.convertRowIndexToModel(view[i]);
                if (model.isRemovable(selected[i])) {
                    removable.add(selected[i]);
                }
            }
            // Nothing is called when no selected row may be removed.
            if (!removable.isEmpty()) {
                model.removeRows(selected, removable.stream().mapToInt(Integer::intValue).toArray());
            }
        });
        panel.add(add, width);
        panel.add(remove, width);
        return panel;
    }

    private static void select(JTable table, int modelRow) {
        // Ignores -1 and indices past the end; converts model to view because the table may be
        // sorted.
        if (modelRow >= 0 && modelRow < table.getModel().getRowCount()) {
            int view = table.convertRowIndexToView(modelRow);
            table.setRowSelectionInterval(view, view);
            // Scrolls the selected row into view.
            table.scrollRectToVisible(table.getCellRect(view, 0, true));
        }
    }

    /** Adds rows from the row source (or the model), editing them in the form panel when there is one. */
    private final class DefaultHelp implements PanelHelp<T> {
        @Override
        public int addRow(JTable t) {
            // The row source, when set, gets the dialog owner and the model; a null row cancels
            // the add.
            T row = rowSource != null ? rowSource.newRow(parent(), model) : model.newRow();
            if (row == null) {
                return -1;
            }
            if (formPanel != null) {
                formPanel.setValue(row);
                // Cancelling the form adds nothing.
                if (!formPanel.showDialog(parent())) {
                    return -1;
                }
                // The form's value is added, which need not be the object given to setValue.
                row = formPanel.getValue();
            }
            int index = model.addRow(row);
            // Without a form panel, the new row's editColumn cell opens for typing straight away.
            if (formPanel == null && editColumn >= 0 && index >= 0) {
                int view = t.convertRowIndexToView(index);
                // editCellAt fails for cells that can't be edited; focus moves only when an editor
                // opened.
                if (t.editCellAt(view, t.convertColumnIndexToView(editColumn)) && t.getEditorComponent() != null) {
                    t.getEditorComponent().requestFocusInWindow();
                }
            }
            return index;
        }

        @Override
        public boolean editRow(JTable t, int row) {
            // Without a form panel, rows can't be edited here.
            if (formPanel == null) {
                return false;
            }
            // row is a model index; callers convert view rows first. The model must implement
            // getRowAt and setRowAt, whose defaults throw.
            formPanel.setValue(model.getRowAt(row));
            if (formPanel.showDialog(parent())) {
                // Only a confirmed dialog writes the value back.
                model.setRowAt(row, formPanel.getValue());
                return true;
            }
            return false;
        }

        private Component parent() {
            // Dialogs belong to the owner when set, otherwise to the table.
            return owner != null ? owner : table;
        }
    }
}
