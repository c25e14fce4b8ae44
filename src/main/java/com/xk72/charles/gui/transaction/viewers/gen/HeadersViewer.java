/*
 * Displays a transaction's headers in a grid-less table with no column header, and highlights
 * search hits in it. createViewerComponent swaps a fresh HeadersViewer$HeaderTableModel into the
 * single table built in the constructor. selectHit then walks that model's cells to map a hit's
 * character range onto table cells. The table starts with a model over an empty Fields, so it can
 * be used before any transaction is shown.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.NameValueTableCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class HeadersViewer extends AbstractTransactionViewer {
	private final JTable table;

	public HeadersViewer() {
		table = new ValueToolTipTable(this, new HeadersViewer$HeaderTableModel(new Fields()));
		table.addMouseListener(new TableMouseListener(1, 0));
		table.setDefaultRenderer(Object.class, new NameValueTableCellRenderer());
		TableUtils.applyOptions(table, EnumSet.of(TableUtils.TableOptions.NoStripes, TableUtils.TableOptions.CustomFont));
		table.setShowGrid(false);
		// Setting the header to null hides the column names that the model supplies.
		table.setTableHeader(null);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
	}

	@Override
	public final String getTitle() {
		return "标头";
	}

	@Override
	public final int getPosition() {
		return 4;
	}

	@Override
	public final void addViewerMouseListener(final MouseListener listener) {
		table.addMouseListener(listener);
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, final int type) {
		// A null result yields no panel, and isViewable applies the same null test.
		final Fields headers = ViewerUtils.getHeaders(transaction, type);
		if(headers != null) {
			HeadersViewer$HeaderTableModel tableModel = new HeadersViewer$HeaderTableModel(headers);
			table.setModel(tableModel);
			table.invalidate();
			table.validate();
			return new ViewerPanel(table);
		} else {
			return null;
		}
	}

	@Override
	public final boolean isViewable(Transaction transaction, int type) {
		return ViewerUtils.getHeaders(transaction, type) != null;
	}

	@Override
	public final Integer getHitOffset(final ModelNodeHit hit) {
		// Returns offset 0 for hit locations 1 and 4, and null for every other location.
		return hit.getWhere() == 1 || hit.getWhere() == 4 ? 0 : null;
	}

	@Override
	public final int getSearchPriority() {
		return 80;
	}

	@Override
	public final void selectHit(final ModelNodeHit hit) {
		table.grabFocus();
		final TableModel tableModel = table.getModel();
		boolean selected = false;
		int pos = 0;
		// Treats the table as one text run, with cells in row-major order and two characters
		// between cells once any text has been counted. It selects every cell from the first one
		// whose end passes the hit start through each cell starting at or before the hit end.
		// Example with a hit from 5 to 8: a first row of null and then a 14-character line. The
		// null cell gives next 0, so pos stays 0. The value cell gives next 14, which is greater
		// than 5, so it is selected. pos becomes 16, and the next cell is skipped because 16 is
		// greater than 8.
		for(int i = 0; i < tableModel.getRowCount(); ++i) {
			for(int j = 0; j < tableModel.getColumnCount(); ++j) {
				final Object value = tableModel.getValueAt(i, j);
				final int next = pos + (value == null ? 0 : value.toString().length());
				if(!selected && next > hit.getStart()
						|| (selected && pos <= hit.getEnd())) {
					// The first match replaces the current selection; later calls pass extend as
					// true, so the selected range grows from it.
					table.changeSelection(i, j, false, selected);
					selected = true;
				}
				pos = next;
				// No separator is added while pos is still 0, so leading null or empty cells add
				// nothing to the offsets.
				if(pos > 0) {
					pos += 2; // two characters between cells
				}
			}
		}
	}

	/**
	 * The headers table; a cell too long for its column shows whole in the tool tip.
	 */
	private static final class ValueToolTipTable extends JTable {
		ValueToolTipTable(HeadersViewer viewer, TableModel model) {
			super(model);
			// A non-null tool tip text, even an empty one, registers the table with Swing's tool
			// tip manager, so getToolTipText(MouseEvent) is consulted.
			setToolTipText("");
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			int row = rowAtPoint(e.getPoint()), column = columnAtPoint(e.getPoint());
			// A point outside any row or column gives -1 and counts as no value; a null or empty
			// value returns null, so no tip appears.
			Object value = row < 0 || column < 0 ? null : getValueAt(row, column);
			return value == null || value.toString().isEmpty() ? null : value.toString();
		}
	}
}
