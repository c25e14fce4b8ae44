/*
 * Settings panel with two checkboxes for the session-save and session-clear prompts, plus a button
 * that resets warnings. The checkboxes are loaded from the user interface configuration when the
 * panel is built and written back by save, which always reports success.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class PromptsSettingsPanel extends SettingsPanel {
    private final JCheckBox bPromptToSaveSessions = new JCheckBox("提示保存会话");
    private final JCheckBox bPromptToClearSessions = new JCheckBox("清除会话时发出警告");
    private final JButton bResetWarnings = new JButton("重置警告");

    public PromptsSettingsPanel() {
        super("警告");
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        bPromptToSaveSessions.setSelected(userInterfaceConfiguration.isPromptToSaveSessions());
        bPromptToClearSessions.setSelected(userInterfaceConfiguration.isPromptToClearSession());
        bResetWarnings.addActionListener(new ResetWarningsListener(this));
        add(bPromptToSaveSessions);
        add(bPromptToClearSessions);
        add(bResetWarnings, "grow 0, wmin button");
    }

    public static void main(String[] args) {
        // Runs the panel on its own through the inherited test helper.
        new PromptsSettingsPanel().test();
    }

    @Override
    public boolean save() {
        UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();
        // Only the two checkbox values are stored here; the reset button works through its own
        // listener when it is clicked.
        userInterfaceConfiguration.setPromptToSaveSessions(bPromptToSaveSessions.isSelected());
        userInterfaceConfiguration.setPromptToClearSession(bPromptToClearSessions.isSelected());
        return true;
    }
}
