/*
 * Shows any request or response body as a hex and ASCII dump, whatever its encoding. It is
 * viewable whenever hasBody accepts the section, and it reads bytes through getBody, unlike
 * CompressedBodyViewer, which reads the raw request or response body. One text pane is reused for
 * every transaction and cleared on reset.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class HexBodyViewer extends AbstractTransactionViewer {
	private final HexAsciiTextPane textPane;

	public HexBodyViewer() {
		textPane = new OffsetToolTipTextPane();
		textPane.setEditable(false);
		textPane.setLineWrap(false);
		UIUtils.setupTextComponent(textPane);
	}

	@Override
	public final String getTitle() {
		return "十六进制";
	}

	@Override
	public final void reset() {
		super.reset();
		// Clearing the shared pane keeps the last transaction's bytes from showing after a reset.
		textPane.setText("");
	}

	@Override
	public final boolean isViewable(final Transaction transaction, final int type) {
		return hasBody(transaction, type);
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, final int type) {
		final byte[] body = getBody(transaction, type);
		// A null body yields no panel.
		if(body != null) {
			textPane.setBytes(body);
			return new ViewerPanel(textPane);
		} else {
			return null;
		}
	}

	@Override
	public final void addViewerMouseListener(final MouseListener listener) {
		textPane.addMouseListener(listener);
	}

	@Override
	public final int getSearchPriority() {
		return 0;
	}
}
