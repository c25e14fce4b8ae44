package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

/**
 * An editable table of location patterns, each with an enabled box; Add and double-click open a
 * location form.
 */
public class LocationsTableHelper {
    private final LocationsModel model;
    private final EditableTablePanel<RewriteTool> panel;
    private final boolean includePathQuery;
    private final boolean includeProtocol;
    private Component owner;

    public LocationsTableHelper() {
        this(new ArrayList<>());
    }

    public LocationsTableHelper(Collection<? extends RewriteTool> patterns) {
        this(patterns, true, true);
    }

    /** The flags choose whether path and query, and the protocol, can be entered. */
    public LocationsTableHelper(Collection<? extends RewriteTool> patterns, boolean includePathQuery, boolean includeProtocol) {
        this.includePathQuery = includePathQuery;
        this.includeProtocol = includeProtocol;
        // The patterns are copied into a new list, so adding or replacing rows never changes the
        // caller's collection.
        this.model = new LocationsModel(new ArrayList<>(patterns));
        this.panel = new EditableTablePanel<>(model);
        panel.setHelp(new PanelHelp<RewriteTool>() {
            @Override
            public int addRow(JTable table) {
                Location location = askLocation(null);
                // Returns -1 when the form is cancelled, as PanelHelp requires.
                return location == null ? -1 : model.addRow(new DefaultLocationMatch(location));
            }

            @Override
            public boolean editRow(JTable table, int row) {
                RewriteTool old = model.getRowAt(row);
                Location location = askLocation(old.getLocation());
                if (location == null) {
                    return false;
                }
                // Editing replaces the row with a new match rather than changing the old one. The
                // enabled tick is carried over so an edit doesn't switch the pattern on or off.
                DefaultLocationMatch match = new DefaultLocationMatch(location);
                match.setEnabled(old.isEnabled());
                model.setRowAt(row, match);
                return true;
            }
        });
        JTable table = panel.getTable();
        // The first column holds only the enabled check box.
        table.getColumnModel().getColumn(0).setMaxWidth(30);
        table.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                // Double-clicks on the check box column are ignored, so ticking never opens the
                // form. The view row is converted because a sorted table's rows differ from the
                // model's.
                if (e.getClickCount() == 2 && row >= 0 && table.columnAtPoint(e.getPoint()) != 0) {
                    panel.panelHelp.editRow(table, table.convertRowIndexToModel(row));
                }
            }
        });
    }

    /** The component that owns the location dialogs. */
    public void setListener(Component owner) {
        this.owner = owner;
    }

    public JTable getTable() {
        return panel.getTable();
    }

    public AbstractRowsTableModel<RewriteTool> getTableModel() {
        return model;
    }

    public void addTo(JPanel parent) {
        panel.addTo(parent);
    }

    public void addTo(JPanel parent, String constraints) {
        panel.addTo(parent, constraints);
    }

    private Location askLocation(Location initial) {
        LocationPanel form = new LocationPanel(null, includePathQuery, includeProtocol);
        form.setLocation(initial);
        // With no owner set, the dialog is placed over the table.
        Component parent = owner != null ? owner : panel.getTable();
        int result = JOptionPane.showConfirmDialog(parent, form.getPanel(), "编辑位置", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Null when the dialog is cancelled or closed.
        return result == JOptionPane.OK_OPTION ? form.getLocation() : null;
    }

    private static final class LocationsModel extends AbstractRowsTableModel<RewriteTool> {
        LocationsModel(java.util.List<RewriteTool> rows) {
            super(rows);
        }

        @Override
        public RewriteTool newRow() {
            return new DefaultLocationMatch(new Location());
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "" : "位置";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the tick is edited in place. The location changes through the form.
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            RewriteTool item = rows.get(row);
            if (column == 0) {
                return item.isEnabled();
            }
            // A row with no location shows as empty text.
            return item.getLocation() != null ? item.getLocation().toString() : "";
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                // a new row, so a tick reaches the configuration's pattern only on save
                DefaultLocationMatch match = new DefaultLocationMatch(rows.get(row).getLocation());
                // Any value that isn't Boolean.TRUE counts as unticked.
                match.setEnabled(Boolean.TRUE.equals(value));
                rows.set(row, match);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
