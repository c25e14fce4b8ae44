/*
 * Table model that shows header fields as name/value rows. For HttpFields that are not Http2Fields
 * it adds a first row with a null name and getFirstLine() as its value. Any other Fields gets
 * exactly one row per field.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import javax.swing.table.AbstractTableModel;

class HeadersViewer$HeaderTableModel extends AbstractTableModel {
	private final Fields fields;

	public HeadersViewer$HeaderTableModel(final Fields fields) {
		this.fields = fields;
	}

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
		// Counts the extra first-line row: 5 plain HTTP fields give 6 rows, while 5 HTTP/2 fields
		// give 5.
		return fields instanceof HttpFields && !(fields instanceof Http2Fields) ? fields.getFieldCount() + 1 : fields.getFieldCount();
	}

	@Override
	public Object getValueAt(int rowIndex, final int columnIndex) {
		if(fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
			if(rowIndex == 0) {
				if(columnIndex == 0) {
					return null;
				} else {
					return ((HttpFields)fields).getFirstLine();
				}
			} else {
				// Shifts past the first-line row, so table row 1 reads field 0.
				--rowIndex;
			}
		}
		if(columnIndex == 0) {
			return fields.getFieldName(rowIndex);
		} else {
			return fields.getFieldValue(rowIndex);
		}
	}
}
