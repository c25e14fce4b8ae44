/*
 * Settings panel for the rewrite tool. A left column holds a blurb, the mode panel (enable plus
 * debug checkbox) and the table of sets, and a right column holds the editor for the set picked in
 * that table. Whenever the right panel is swapped, the editor being replaced is saved first, so
 * edits to a set survive switching sets. save() flushes the current editor, writes the enabled
 * flag, the debug flag and the cloned sets into the configuration, then calls tool.update().
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.logging.Level;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class RewriteTool$MySettingsPanel extends SettingsPanel {

	ToolModePanel pMode;
	JPanel rightPanel;
	RewriteTool$MySettingsPanel$RewriteSetsTableModel setsTableModel;
	final RewriteTool tool;

	public RewriteTool$MySettingsPanel(RewriteTool tool, String title) {
		super(title);
		this.tool = tool;
		setHelp(ctx.getBundle().getString("tools.Rewrite.help"));

		final RewriteConfiguration config = (RewriteConfiguration) tool.getConfiguration();

		// Mode panel
		pMode = new ToolModePanel(this);
		pMode.setEnabled(config.isToolEnabled());
		pMode.setEnableBoxEnabled(config.isDebugging());

		// Sets
		this.setsTableModel = new RewriteTool$MySettingsPanel$RewriteSetsTableModel(this, config.getSets());
		EditableTablePanel panel = new SetsTable(this, setsTableModel, tool);

		panel.setOptions(234);
		// The table has no header, so the sets model needs no column names.
		panel.getTable().setTableHeader(null);
		panel.getTable().setRowSelectionAllowed(true);
		panel.getTable().setShowGrid(false);
		panel.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
		panel.setEditColumn(1);
		// tall enough that the set editor on the right (hosts and rules with their buttons) fits
		panel.setDividerLocation(350);

		pMode.applyTo(panel);

		JPanel leftPanel = new JPanel(FormUtils.createFormLayout(null, false, true));

		leftPanel.add(FormUtils.createBlurb(ctx.getBundle().getString("tools.Rewrite.blurb")));
		leftPanel.add(pMode.getPanel());

		panel.addTo(leftPanel);

		// Right panel
		rightPanel = new JPanel(FormUtils.createDefaultLayout());

		// Layout
		this.setLayout(new MigLayout("wrap,fill,ins 0", "[200lp,fill,grow]u[400lp,fill,grow]", "[fill,grow]"));

		add(leftPanel);
		add(rightPanel);

		panel.getTable().getSelectionModel().addListSelectionListener(new SetSelectionListener(this, tool, panel));

		pMode.addChangeListener(new ModeChangeListener(this, tool));
	}

	/**
	 * Only a RewriteSetPanel editor is saved; any other right panel, such as the initial empty
	 * one, counts as a success.
	 */
	final boolean saveRightPanel() throws SettingsException {
		if (rightPanel instanceof RewriteSetPanel) {
			((RewriteSetPanel) rightPanel).preSave();
			return ((RewriteSetPanel) rightPanel).save();
		}

		return true;
	}

	/**
	 * Saves the outgoing editor before removing it. A SettingsException is only logged, and the
	 * swap still goes ahead.
	 */
	void showRightPanel(JPanel panel) {
		try {
			saveRightPanel();
		} catch (SettingsException ex) {
			RewriteTool.LOG.log(Level.WARNING, ex.toString(), ex);
		}

		remove(rightPanel);
		rightPanel = panel;
		add(rightPanel);

		// The container's children changed, so layout must be redone and the area repainted.
		validate();
		repaint();
	}

	@Override
	public boolean preSave() throws SettingsException {
		saveRightPanel();
		return super.preSave();
	}

	@Override
	public boolean save() {
		try {
			if (!saveRightPanel()) {
				return false;
			}
		} catch (SettingsException ex) {
			// save() cannot throw a checked exception, so a failure is wrapped in an unchecked
			// one.
			throw new IllegalStateException("保存编辑器不应引发异常", ex);
		}

		// Config
		final RewriteConfiguration config = (RewriteConfiguration) tool.getConfiguration();

		config.setToolEnabled(pMode.isEnabled());
		// fireStateChanged returns the debug checkbox state.
		config.setDebugging(pMode.fireStateChanged());
		config.setSets(setsTableModel.getRows());

		// Lets the tool reload settings such as its debug flag from the updated configuration.
		tool.update();
		return true;
	}
}
