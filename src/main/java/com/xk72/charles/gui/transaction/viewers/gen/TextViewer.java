/*
 * Shows a body as decoded text in a read-only text area with optional line numbers, and selects
 * search hits in it. createViewerComponent turns the body bytes into text through
 * HeaderFormatter.decodeBody using the section's headers. It then applies the current line-wrap
 * and line-number settings. One text area and one margin are built once and reused, and reset
 * blanks the text. Hit selection is deferred to the event queue through a TextHitSelector that
 * holds this viewer.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public final class TextViewer extends AbstractTransactionViewer {
	final BetterTextArea textArea;
	private final LineNumberMargin lineNumbers;

	public TextViewer() {
		textArea = new BetterTextArea();
		textArea.setEditable(false);
		UIUtils.setupTextComponent(textArea);
		// The margin is created once and attached to panels only when line numbers are turned on.
		lineNumbers = new LineNumberMargin(textArea);
	}

	@Override
	public final String getTitle() {
		return "文本";
	}

	@Override
	public final void reset() {
		super.reset();
		textArea.setText("");
	}

	@Override
	public final boolean isViewable(final Transaction transaction, final int type) {
		// Viewable whenever any body stream exists, whatever the content type.
		return getBodyStream(transaction, type) != null;
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, final int type) {
		final Fields headers = ViewerUtils.getHeaders(transaction, type);
		final byte[] inflatedBody = getBody(transaction, type);
		if(inflatedBody != null) {
			final String text = HeaderFormatter.decodeBody(headers, inflatedBody);
			final UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
			// The settings are read on every call, so a changed preference takes effect the next
			// time a transaction is shown.
			textArea.setLineWrap(uiConfig.isLineWrap());
			textArea.setText(text);
			// Passing null leaves out the margin when line numbers are turned off.
			return new ViewerPanel(textArea, uiConfig.isShowLineNumbers() ? lineNumbers : null);
		} else {
			return null;
		}
	}

	@Override
	public final Integer getHitOffset(final ModelNodeHit hit) {
		// Returns offset 0 for hit locations 2 and 8, and null for every other location.
		return hit.getWhere() == 2 || hit.getWhere() == 8 ? 0 : null;
	}

	@Override
	public final void selectHit(final ModelNodeHit hit) {
		// invokeLater queues the selection to run on the event dispatch thread after the events
		// already pending.
		SwingUtilities.invokeLater(new TextHitSelector(this, hit));
	}

	@Override
	public final void addViewerMouseListener(final MouseListener listener) {
		textArea.addMouseListener(listener);
	}

	@Override
	public final int getSearchPriority() {
		return 90;
	}

}
