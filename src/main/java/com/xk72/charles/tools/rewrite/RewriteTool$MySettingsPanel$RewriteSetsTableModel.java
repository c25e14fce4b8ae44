/*
 * Table model for the list of rewrite sets, with an active checkbox column and a name column. The
 * constructor deep-clones every set from the given list, so edits in the table stay separate from
 * the configuration until the owning panel copies getRows() back on save.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RewriteTool$MySettingsPanel$RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {

    final RewriteTool$MySettingsPanel panel;

    public RewriteTool$MySettingsPanel$RewriteSetsTableModel(RewriteTool$MySettingsPanel panel, List sets) {
        // Capacity matches the source list, and each element must be a RewriteSet, or the cast
        // throws.
        super(new ArrayList(sets.size()));
        this.panel = panel;
        for (Iterator i = sets.iterator(); i.hasNext();) {
            rows.add(((RewriteSet) i.next()).deepClone());
        }
    }

	@Override
	public int getColumnCount() {
		return 2;
	}

	public RewriteSet getSetAt(int row) {
		return rows.get(row);
	}

	@Override
	public Object getValueAt(int row, int column) {
		RewriteSet set = rows.get(row);
		switch (column) {
			case 0:
				return set.isActive() ? Boolean.TRUE : Boolean.FALSE;
			case 1:
				return set.getName();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		RewriteSet set = rows.get(row);
		switch (column) {
			case 0:
				// Column 0 is the only editable column, so the value is always the checkbox's
				// Boolean.
				set.setActive((Boolean) value);
				break;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
		}
		return null;
	}

	@Override
	public RewriteSet newRow() {
		RewriteSet set = new RewriteSet();
		set.setActive(true);
		// A new set starts active and carries a placeholder name.
		set.setName("无标题集");
		return set;
	}

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == 0) {
            return true;
        }
        return false;
    }
}
