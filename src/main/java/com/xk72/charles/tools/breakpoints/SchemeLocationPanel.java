package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.LocationPanel;

import javax.swing.JLabel;

final class SchemeLocationPanel extends LocationPanel {

    SchemeLocationPanel(BreakpointsTool$MySettingsPanel$BreakpointFormPanel breakpointFormPanel, BreakpointsTool$MySettingsPanel settingsPanel) {
        this.formPanel = breakpointFormPanel;
        // configure runs inside the super constructor, before formPanel is set: the scheme row is
        // put first here instead.
        getPanel().add(new JLabel("方案"), 0);
        getPanel().add(formPanel.scheme, "grow 0", 1);
    }

    private BreakpointsTool$MySettingsPanel$BreakpointFormPanel formPanel;
    private BreakpointsTool$MySettingsPanel settingsPanel;

}
