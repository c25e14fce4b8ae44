package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.event.MouseEvent;

/**
 * The hex pane of a viewer; its tool tip tells the byte offset under the mouse.
 */
final class OffsetToolTipTextPane extends HexAsciiTextPane {
	OffsetToolTipTextPane() {
		// Setting any tool tip text registers the pane with the tool tip manager. Without it,
		// getToolTipText(MouseEvent) is never asked.
		setToolTipText("");
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int offset = offsetAt(viewToModel2D(e.getPoint()));
		// A negative offset gives null, so no tip shows. For example, offset 255 shows as 255
		// (0xff).
		return offset < 0 ? null : "偏移量: " + offset + " (0x" + Integer.toHexString(offset) + ")";
	}
}
