/*
 * Handles mouse presses on a MemoryJTable header: it raises the table's resizingColumns flag while
 * a button is held, and on a popup trigger it builds a context menu. The menu can offer clearing
 * the sort, adding or deleting custom columns of a session model, and resetting the column layout.
 * It always ends with one checkbox per column that shows or hides that column. Each menu action
 * and checkbox listener receives this listener, which is how it reaches the table and sorter.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class ColumnHeaderMenuListener extends MouseAdapter {
    final RowSorter sorter;
    final MemoryJTable table;

    ColumnHeaderMenuListener(MemoryJTable memoryTable, RowSorter rowSorter) {
        this.table = memoryTable;
        this.sorter = rowSorter;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        // The flag on the shared table stays true from press to release, so the table can tell
        // that header drags are in progress.
        this.table.resizingColumns = true;
        // The popup trigger is checked on both press and release because platforms differ on which
        // event carries it; consuming it stops the header from also treating the click as a sort
        // or drag.
        if (e.isPopupTrigger()) {
            showHeaderMenu(e);
            e.consume();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        this.table.resizingColumns = false;
        if (e.isPopupTrigger()) {
            showHeaderMenu(e);
            e.consume();
        }
    }

    private void showHeaderMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        // Clear sort is only offered when a sorter exists and the table reports that it is
        // currently sorted.
        if (this.sorter != null && this.table.sorted) {
            menu.add(new MemoryJTable.ClearSortAction(this, "清除排序"));
            menu.addSeparator();
        }
        TableModel model = this.table.getModel();
        if (model instanceof ExtensibleSessionSequenceTableModel) {
            final ExtensibleSessionSequenceTableModel sessionModel = (ExtensibleSessionSequenceTableModel) model;
            // The column under the mouse is mapped from view to model index, so the custom-column
            // test still holds after the user reorders columns.
            int modelColumnIndex = this.table.convertColumnIndexToModel(this.table.columnAtPoint(e.getPoint()));
            menu.add(new MemoryJTable.AddCustomColumnAction(this, "新建自定义标题列", sessionModel));
            // Model columns from the base count upward are custom. With a base count of 10, a
            // click on model column 12 adds a delete entry, but a click on column 3 does not.
            if (modelColumnIndex >= sessionModel.getBaseColumnCount()) {
                final int i = modelColumnIndex;
                menu.add(new MemoryJTable.DeleteCustomColumnAction(this, "删除自定义列", sessionModel, i));
            }
            menu.addSeparator();
        }
        if (this.table.columnStates != null && this.table.columnStates.isInitialised()) {
            menu.add(new MemoryJTable.ResetColumnsAction(this, "重置列"));
            menu.addSeparator();
        }
        // a negative position marks a hidden column
        int[] positions;
        // Saved column states take priority, then the model's initial layout; with neither,
        // positions stays null.
        if (this.table.columnStates.isInitialised()) {
            positions = this.table.columnStates.positions;
        } else if (model instanceof ColumnPositionsProvider) {
            positions = ((ColumnPositionsProvider) model).getInitialPositions();
        } else {
            positions = null;
        }
        TableColumnModel columnModel = this.table.getColumnModel();
        // The columns array is indexed in step with positions; null slots have no column and get
        // no menu entry.
        for (int i2 = 0; i2 < this.table.columns.length; i2++) {
            if (this.table.columns[i2] != null) {
                TableColumn column = this.table.columns[i2];
                String columnName = model instanceof ColumnPositionsProvider ? ((ColumnPositionsProvider) model).getColumnFullName(column.getModelIndex()) : (String) column.getHeaderValue();
                // With no positions every column is ticked; otherwise only columns with a
                // non-negative position are ticked.
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(columnName, positions == null || positions[i2] >= 0);
                item.addItemListener(new ColumnVisibilityListener(this, columnModel, column));
                menu.add(item);
            }
        }
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
