/*
 * Presents one rewrite set's rules as a three-column table: an editable active checkbox, the rule
 * type and the match-and-replace description. Toggling the checkbox calls setActive on the stored
 * RewriteRule itself, and newRow supplies the rule added when the user creates a row.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.List;

class RewriteSetPanel$RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {

    final RewriteSetPanel panel;

    public RewriteSetPanel$RewriteRulesTableModel(RewriteSetPanel panel, List rules) {
        super(rules);
		this.panel = panel;
    }

	@Override
	public int getColumnCount() {
		return 3;
	}

	public RewriteRule getRuleAt(int row) {
		return rows.get(row);
	}

	@Override
	public Object getValueAt(int row, int column) {
		RewriteRule rule = rows.get(row);
		switch (column) {
			case 0:
				return rule.isActive() ? Boolean.TRUE : Boolean.FALSE;
			case 1:
				return rule.getRuleTypeDescription();
			case 2:
				return rule.getMatchAndNewDescription();
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		RewriteRule rule = rows.get(row);
		switch (column) {
			case 0:
				// Only column 0 is editable (see isCellEditable), so a Boolean is the only value
				// that reaches this method; other columns are ignored.
				rule.setActive((Boolean) value);
				break;
		}
	}

	@Override
	public String getColumnName(int column) {
		// Column 0, the checkbox, has no header text and falls through to null.
		switch (column) {
			case 1:
				return "类型";
			case 2:
				return "动作";
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case 0:
				return Boolean.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
		}
		return null;
	}

	@Override
	public RewriteRule newRow() {
		// New rules start active and set to match requests.
		RewriteRule rule = new RewriteRule();
		rule.setActive(true);
		rule.setMatchRequest(true);
		return rule;
	}

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == 0) {
            return true;
        }
        return false;
    }
}
