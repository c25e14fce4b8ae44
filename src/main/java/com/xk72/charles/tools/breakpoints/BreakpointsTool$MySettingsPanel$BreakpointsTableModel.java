/*
 * Two-column table model over the breakpoint rules. The first column shows each rule's location;
 * the second shows a label built from the scheme and the request and response flags. newRow
 * supplies a blank rule with neither flag set.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

class BreakpointsTool$MySettingsPanel$BreakpointsTableModel extends AbstractRowsTableModel<BreakpointsTool$BreakpointsConfiguration$Breakpoint> {

	BreakpointsTool$MySettingsPanel$BreakpointsTableModel(BreakpointsTool$MySettingsPanel owner) {
		super();
		this.owner = owner;
    }
    @Override
    public int getColumnCount() {
        return 2;
	}
	@Override
	public Object getValueAt(int row, int columnIndex) {
		BreakpointsTool$BreakpointsConfiguration$Breakpoint rule = rows.get(row);
		switch (columnIndex) {
			case 0:
				return rule.getLocation();
			case 1:
				if (rule.isRequest() && rule.isResponse()) {
					// Example: scheme POST with both flags gives "POST Request & Response". A null
					// or empty scheme drops the prefix, and a rule with neither flag shows null.
					return (rule.getScheme() != null && rule.getScheme().length() > 0? "" + rule.getScheme() + " " : "") + "Request & Response";
				} else if (rule.isRequest()) {
					return (rule.getScheme() != null && rule.getScheme().length() > 0? "" + rule.getScheme() + " " : "") + "Request";
				} else if (rule.isResponse()) {
					return (rule.getScheme() != null && rule.getScheme().length() > 0? "" + rule.getScheme() + " " : "") + "Response";
				} else {
					return null;
				}
		}
		return null;
	}
	@Override
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case 0:
				return String.class;
			case 1:
				return String.class;
		}
		return null;
	}
	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "位置";
			case 1:
				return "断点";
		}
		return null;
	}

    @Override
    public BreakpointsTool$BreakpointsConfiguration$Breakpoint newRow() {
		return new BreakpointsTool$BreakpointsConfiguration$Breakpoint();
	}

    final BreakpointsTool$MySettingsPanel owner;
}
