/*
 * Menu action for a tool: opens the tool's settings dialog when it has a settings panel, and
 * otherwise toggles the tool on or off.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ToolSettingsPanelAction extends AbstractAction {

	private final SettingsPanelTool tool;
	private SettingsDialog dialog;
	private final boolean showApply;
	
	public ToolSettingsPanelAction(SettingsPanelTool tool) {
	  this(tool, false);
	}
	
	public ToolSettingsPanelAction(SettingsPanelTool tool, boolean showApply) {
		super(tool.getSettingsPanelActionName());
		this.tool = tool;
		this.showApply = showApply;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		SettingsPanel panel = tool.getSettingsPanel();
		if (panel != null) {
			// A dialog still on screen is reused and shown again; once hidden, a new one is built
			// so that its owner is whichever window is active now.
			if (dialog == null || !dialog.isVisible()) {
				Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();			
				// Any window that is not a Frame is cast to Dialog and used as the owner.
				if (window instanceof Frame)
					dialog = new SettingsDialog((Frame)window, tool.getName() + " 设置", panel);
				else
					dialog = new SettingsDialog((Dialog)window, tool.getName() + " 设置", panel);
				dialog.setShowApply(showApply);
			}
			dialog.setVisible(true);
		} else {
			tool.activate(!tool.isActive());
		}
	}
}
