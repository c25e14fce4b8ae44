package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.LocationPanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class SchemeLocationPanel extends LocationPanel {

    SchemeLocationPanel(BreakpointsTool$MySettingsPanel$BreakpointFormPanel breakpointFormPanel, BreakpointsTool$MySettingsPanel settingsPanel) {
        this.formPanel = breakpointFormPanel;
    }

    private BreakpointsTool$MySettingsPanel$BreakpointFormPanel formPanel;
    private BreakpointsTool$MySettingsPanel settingsPanel;

    @Override
    protected final void configure(JPanel panel) {
		// Adds a label and the form's scheme combo beside the location fields. "grow 0" stops the
		// combo from stretching.
		panel.add(new JLabel("方案"));
		panel.add(formPanel.scheme, "grow 0");
	}

}
