/*
 * Swing panel base class that shows one paused Breakpoint and lets the user release it. It builds
 * a tab pane whose first tab is a general summary, and adds three buttons wired to CancelAction,
 * RuleMatch and ExecuteAction, each given this panel. Subclasses supply requestEditor, and
 * responseEditor where needed. displayTransaction hands the breakpoint's transaction to the
 * summary and the editors. resumeTransaction releases the proxy thread: it sets the breakpoint's
 * changed flag and calls notifyAll on the breakpoint's monitor, the same lock
 * BreakpointsFilter.waitForResume waits on.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.frames.AbstractFramePanel;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

abstract class BreakpointViewPanel extends AbstractFramePanel {
	private final JPanel contentPanel;
	protected JTabbedPane tabbedPane;
	/**
	 * Subclasses must set requestEditor, which is used here without a null check, before
	 * displayTransaction, isValid or saveChanges run.
	 */
	protected com.xk72.charles.gui.transaction.TransactionEditor requestEditor;
	protected com.xk72.charles.gui.transaction.TransactionEditor responseEditor;
    private final com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel generalPanel;

	protected BreakpointViewPanel(SelectionListener selectionListener) {
		super(selectionListener);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());

		tabbedPane = new JTabbedPane();
		UIUtils.applyStyle(tabbedPane);
		generalPanel = new com.xk72.charles.gui.transaction.general.SummaryTreeTablePanel(new com.xk72.charles.gui.transaction.general.TransactionDetailsViewer());
		tabbedPane.add(generalPanel.getTitle(), generalPanel.getComponent());
		contentPanel.add(tabbedPane, BorderLayout.CENTER);

		JPanel innerPanel = new JPanel(new MigLayout("ins r, center"));
		JButton cancelButton = new JButton("取消");
		JButton abortButton = new JButton("Abort");
		JButton okButton = new JButton("执行");
		innerPanel.add(cancelButton, "wmin button");
		innerPanel.add(abortButton, "wmin button");
		innerPanel.add(okButton, "wmin button");
		contentPanel.add(innerPanel, BorderLayout.SOUTH);

		cancelButton.addActionListener(new CancelAction(this));
		abortButton.addActionListener(new RuleMatch(this));
		okButton.addActionListener(new ExecuteAction(this));
		// Allows a root pane to make this button its default button.
		okButton.setDefaultCapable(true);
    }

	@Override
	public boolean accepts(Object value) {
		return value instanceof Breakpoint;
    }

	final Breakpoint getBreakpoint() {
		// Returns null when nothing is shown; the cast relies on accepts admitting only Breakpoint
		// values.
		return (Breakpoint) getCurrentValue();
	}

	/** Lets the waiting proxy thread go on, once the editors hold valid input. */
	void resumeTransaction() {
		Breakpoint breakpoint;
		if ((breakpoint = (Breakpoint) getCurrentValue()) != null) {
			// index 1 is a request breakpoint
			if (breakpoint.getIndex() == 1) {
				// If the editor for this side rejects its input, it returns without signalling, so
				// the proxy thread keeps waiting.
				if (!requestEditor.isInputValid())
					return;
			} else {
			if (!responseEditor.isInputValid())
				return;
        }
			// The flag must be set and notifyAll called under the breakpoint's own monitor. The
			// waiting thread loops on isChanged, so the notify only ends the wait if the flag is
			// already true.
			synchronized (breakpoint) {
				breakpoint.setChanged(true);
				breakpoint.notifyAll();
        }
    }
	}

	@Override
	protected final void addMenuItems(ViewMenu viewMenu) {
        // Intentionally left blank
		}

	@Override
	protected final void displayTransaction(Object value) {
		// The summary panel and both editors take node arrays, so the single transaction goes into
		// a one-element array.
		ModelNode[] nodes = new ModelNode[1];
		nodes[0] = ((Breakpoint) value).getTransaction();
		generalPanel.updateNodes(nodes);
		requestEditor.setNodes(nodes);
		if (responseEditor != null)
			responseEditor.setNodes(nodes);
		}

	@Override
	public Component getComponent() {
		return contentPanel;
	}

	@Override
	public boolean isValid() {
		if (!super.isValid())
	return false;
		if (!requestEditor.isInputValid())
			return false;
		// Response editor can be null for requests
		if (responseEditor != null && !responseEditor.isInputValid())
	return false;
		return true;
	}

	@Override
	public void saveChanges() {
		super.saveChanges();
		requestEditor.applyChanges();
		// Response editor can be null for requests
		if (responseEditor != null)
			responseEditor.applyChanges();
	}

}
