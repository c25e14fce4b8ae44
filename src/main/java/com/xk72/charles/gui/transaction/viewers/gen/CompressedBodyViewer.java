/*
 * Shows a transaction's request or response body as raw hex and ASCII, but only while the body
 * still carries a content encoding that has not been decoded. Bit 1 of the type argument selects
 * the request side and otherwise the response side, and isViewable and createViewerComponent test
 * it the same way. One text pane is built once and refilled on each createViewerComponent call,
 * and reset empties it between transactions.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class CompressedBodyViewer extends AbstractTransactionViewer {
	/**
	 * Shared by every panel this viewer returns, so each new body replaces the previous one's
	 * bytes.
	 */
	private final HexAsciiTextPane textPane;

	public CompressedBodyViewer() {
		textPane = new OffsetToolTipTextPane();
		textPane.setEditable(false);
		textPane.setLineWrap(false);
		UIUtils.setupTextComponent(textPane);
	}

	@Override
	public final String getTitle() {
		return "压缩";
	}

	@Override
	public final void reset() {
		super.reset();
		textPane.setText("");
	}

	@Override
	public final boolean isViewable(final Transaction transaction, final int type) {
		if(!hasBody(transaction, type)) {
			return false;
		}
		// Request side: viewable only when an encoding is named and the body is still undecoded,
		// so a null encoding or an already decoded body hides the tab.
		if((type & 1) != 0) {
			if(transaction.getRequestContentEncoding() != null && !transaction.isRequestBodyDecoded()) {
				return true;
			} else {
				return false;
			}
		} else {
			if(transaction.getResponseContentEncoding() != null && !transaction.isResponseBodyDecoded()) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, final int type) {
		final byte[] body;
		if((type & 1) != 0) {
			// Reads the stored body directly, so the bytes shown are the encoded ones; a null body
			// yields no panel.
			body = transaction.getRequestBody();
		} else {
			body = transaction.getResponseBody();
		}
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
