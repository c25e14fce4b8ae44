package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;

import java.awt.event.MouseEvent;

/**
 * A viewer's tree table; a value too long for its column shows whole in the tool tip.
 */
final class ValueToolTipTreeTable extends JTreeTable {
	ValueToolTipTreeTable(TreeTableCell model) {
		super(model);
		// A non-null tool tip text registers the table with the tool tip manager. Without it,
		// getToolTipText(MouseEvent) is never asked.
		setToolTipText("");
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int row = rowAtPoint(e.getPoint()), column = columnAtPoint(e.getPoint());
		// The name column (0) and points outside any row give no tip, and neither does an empty
		// value.
		Object value = row < 0 || column < 1 ? null : getValueAt(row, column);
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}
}
