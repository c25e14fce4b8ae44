/*
 * Table model that lists cookies in two string columns, name then value, with one row per list
 * entry in list order.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.xk72.charles.lib.cookies.Cookie;

public class CookieViewer$CookieTableModel extends AbstractTableModel {
	private final List<Cookie> cookies;

	public CookieViewer$CookieTableModel(final List<Cookie> cookies) {
		// The list is kept by reference, and this class never fires a change event, so any later
		// change to the list reaches the table without notice.
		this.cookies = cookies;
	}

	public List<Cookie> getCookies() { return cookies; }

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return String.class;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return columnIndex == 0 ? "名称" : "值";
	}

	@Override
	public int getRowCount() {
		return cookies.size();
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		// Any column index other than 0 reads the value, so column 1 and every index above it
		// return the value.
		return columnIndex == 0 ? cookies.get(rowIndex).getName() : cookies.get(rowIndex).getValue();
	}
}
