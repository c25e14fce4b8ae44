/*
 * Mode panel that adds a debug checkbox below the standard enable control. fireStateChanged reads
 * the checkbox, and setEnableBoxEnabled sets it.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.JCheckBox;

import com.xk72.charles.tools.gui.ModePanel;

final class ToolModePanel extends ModePanel {

	private final JCheckBox debugCheckBox = new JCheckBox("在错误日志中调试");

	private RewriteTool$MySettingsPanel owner;

	public ToolModePanel(RewriteTool$MySettingsPanel settingsPanel) {
		super(settingsPanel.getTitle(), 1);
		// The checkbox goes into the panel inherited from ModePanel.
		panel.add(debugCheckBox);
	}

	public final boolean fireStateChanged() {
		return debugCheckBox.isSelected();
	}

	public final void setEnableBoxEnabled(boolean enabled) {
		debugCheckBox.setSelected(enabled);
	}
}
