/*
 * Builds the main window's toolbar of icon-only buttons. Plain buttons are bound to the frame's
 * shared actions, and toggle buttons reflect and drive recording, SSL decryption, throttling and
 * breakpoints. Each toggle starts in the current state, gets an item listener that changes that
 * state when clicked, and subscribes to the state's owner so that changes made elsewhere come back
 * onto the button. configureButton and applyIcons pick normal or "-Dark" icons from the folder
 * chosen at construction. createToolBar must run before the helper methods, because it sets the
 * dark-mode flag that every icon choice reads.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseChecker;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.ComponentUtils;
import com.xk72.charles.gui.lib.IconUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Builder for the toolbar
 *
 */
public final class ToolBarBuilder {
    /**
     * Resource folder passed to every icon load in this builder, fixed per platform when the
     * builder is created.
     */
    private final String iconFolder;
    /**
     * Appearance at the moment createToolBar ran; it decides which icon set each button starts
     * with, while appearance listeners handle later switches.
     */
    private boolean darkMode;

    public ToolBarBuilder() {
        iconFolder = MacOSProvider.isMacOSAvailable() ? "toolbar16" : "toolbar20";
    }

    public final JToolBar createToolBar(CharlesFrame frame) {
        // Read from the frame's root pane before any button is made, since configureButton and
        // applyIcons consult it for every button.
        darkMode = ComponentUtils.isDarkMode(frame.getRootPane());
        final JToolBar toolBar;
        (toolBar = new JToolBar()).setLayout(new MigLayout((MacOSProvider.isMacOSAvailable() ? "center, ins 5 r 0 r, " : "ins 2 r 2 r, ") + "gap r"));
        toolBar.setFloatable(false);
        UIUtils.applyStyle(toolBar);

        final CharlesContext instance;
        final ProxyManager proxyManager = (instance = CharlesContext.getInstance()).getProxyManager();
        final AbstractButton clearButton = createActionButton(frame.getActionSwitchboard().clearAction, "Clear", "Clear");
        toolBar.add(clearButton);
        toolBar.addSeparator();

        // The initial state comes from whether a recording session exists, and the same flag picks
        // the stop or start wording of the tooltip argument.
        final boolean recording = proxyManager.getRecordingSession() != null;
        final AbstractButton recordButton = createStateToggleButton(new RecordToggleListener(this, frame, proxyManager), "Record", "Recording", (recording ? "停止" : "开始") + " 记录", recording);
        // Two-way binding: the item listener pushes clicks to the proxy manager, and this property
        // listener carries recordingSession changes made elsewhere back onto the same button.
        proxyManager.addPropertyChangeListener("recordingSession", new RecordToggleListener2(this, recordButton));
        frame.addPropertyChangeListener("selectedFrame", new SelectedFrameListener(this, recordButton));
        applyIcons(recordButton, "Recording");
        toolBar.add(recordButton);

        final ProxyConfiguration proxyConfiguration;
        final boolean decryptSSL = (proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration()).isDecryptSSL();
        final AbstractButton sslButton = createStateToggleButton(new SslToggleListener(this, proxyConfiguration, proxyManager), "SSL", "SSL 代理", (decryptSSL ? "停止" : "开始") + " SSL 代理", decryptSSL);
        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslProxyToggleListener(this, sslButton));
        applyIcons(sslButton, "SSLOn");
        toolBar.add(sslButton);

        final boolean throttling = proxyManager.isThrottling();
        final AbstractButton throttleButton = createStateToggleButton(new ThrottleToggleListener2(this, proxyManager), "Throttle", "Throttling", (throttling ? "停止" : "开始") + " 节流", throttling);
        proxyManager.addPropertyChangeListener("throttling", new ThrottleToggleListener(this, throttleButton));
        applyIcons(throttleButton, "Throttling");
        toolBar.add(throttleButton);

        final IBreakpointsTool tool;
        // Breakpoint state lives in the breakpoints tool from the context, not in the proxy
        // manager, so this button is kept in step through addToolListener.
        final boolean active = (tool = instance.getTool(IBreakpointsTool.class)).isActive();
        final AbstractButton breakpointButton = createStateToggleButton(new BreakpointsButtonListener(this, tool), "Breakpoints", "Breakpoints", (active ? "禁用" : "启用") + " 断点", active);
        tool.addToolListener(new BreakpointToggleListener(this, breakpointButton));
        applyIcons(breakpointButton, "BreakpointsOn");
        toolBar.add(breakpointButton);
        toolBar.addSeparator();

        final AbstractButton composeButton = createActionButton(frame.getActionSwitchboard().composeAction, "Compose", "Compose");
        final AbstractButton repeatButton = createActionButton(frame.getActionSwitchboard().repeatAction, "Repeat", "重复");
        final AbstractButton validateButton = createActionButton(frame.getActionSwitchboard().validateAction, "Validate", "验证");
        toolBar.add(composeButton);
        toolBar.add(repeatButton);
        toolBar.add(validateButton);
        toolBar.addSeparator();
        // Added only when LicenseChecker reports no registration. It is the one action button here
        // given a tooltip that differs from its description.
        if (!LicenseChecker.isRegistered()) {
            toolBar.add(createActionButtonWithTip(HelpMenu.buyLicenseAction, "Buy", "购买", "购买许可证"));
        }

        final AbstractButton toolsButton;
        (toolsButton = createActionButton(new ToolsMenuAction(this, instance), "Tools", "工具")).putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        toolBar.add(toolsButton);

        toolBar.add(createActionButton(new SettingsAction(this, frame), "Settings", "设置"));

        return toolBar;
    }

    /**
     * Builds a Tools button the same way createToolBar does inline, except that its tooltip is
     * "Tools".
     */
    private AbstractButton createToolsButton(final CharlesContext context) {
        final AbstractButton button;
        (button = createActionButton(new ToolsMenuAction(this, context), "Tools", "Tools")).putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        return button;
    }

    private AbstractButton createSettingsButton(CharlesFrame frame) {
        return createActionButton(new SettingsAction(this, frame), "Settings", "Settings");
    }

    /**
     * Same construction as the breakpoints block in createToolBar: the state is read from the
     * tool, listeners run in both directions, and the selected icons come from "BreakpointsOn".
     */
    private AbstractButton createBreakpointsButton(final CharlesContext context) {
        final IBreakpointsTool tool;
        final boolean active = (tool = context.getTool(IBreakpointsTool.class)).isActive();
        final AbstractButton button = createStateToggleButton(new BreakpointsButtonListener(this, tool), "Breakpoints", "Breakpoints", (active ? "禁用" : "启用") + " 断点", active);
        tool.addToolListener(new BreakpointToggleListener(this, button));
        applyIcons(button, "BreakpointsOn");
        return button;
    }

    private AbstractButton createThrottleButton(final ProxyManager proxyManager) {
        final boolean throttling = proxyManager.isThrottling();
        final AbstractButton button = createStateToggleButton(new ThrottleToggleListener2(this, proxyManager), "Throttle", "Throttling", (throttling ? "停止" : "开始") + " 节流", throttling);
        proxyManager.addPropertyChangeListener("throttling", new ThrottleToggleListener(this, button));
        applyIcons(button, "Throttling");
        return button;
    }

    private AbstractButton createRecordButton(final CharlesFrame frame, final ProxyManager proxyManager) {
        final boolean recording = proxyManager.getRecordingSession() != null;
        final AbstractButton button = createStateToggleButton(new RecordToggleListener(this, frame, proxyManager), "Record", "Recording", (recording ? "停止" : "开始") + " 记录", recording);
        proxyManager.addPropertyChangeListener("recordingSession", new RecordToggleListener2(this, button));
        frame.addPropertyChangeListener("selectedFrame", new SelectedFrameListener(this, button));
        applyIcons(button, "Recording");
        return button;
    }

    private AbstractButton createSslButton(final ProxyManager proxyManager) {
        final ProxyConfiguration proxyConfiguration;
        final boolean decryptSSL = (proxyConfiguration = CharlesContext.getInstance().getConfiguration().getProxyConfiguration()).isDecryptSSL();
        final AbstractButton button = createStateToggleButton(new SslToggleListener(this, proxyConfiguration, proxyManager), "SSL", "SSL 代理", (decryptSSL ? "停止" : "开始") + " SSL 代理", decryptSSL);
        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslProxyToggleListener(this, button));
        applyIcons(button, "SSLOn");
        return button;
    }

    /**
     * Sets a toggle's selected-state icons, while configureButton sets the unselected ones, so a
     * toggle shows a different image when on. For example, the record button shows "Record"
     * normally and "Recording" when selected.
     */
    private void applyIcons(final AbstractButton button, final String iconName) {
        final ImageIcon icon = IconUtils.loadIcon(iconName, iconFolder);
        final ImageIcon darkIcon;
        // The dark selected icons are used only if a "-Dark" variant exists and dark mode was on
        // at build time. Only this branch registers an appearance listener that later swaps
        // between the two sets.
        if ((darkIcon = IconUtils.loadIcon(iconName + "-Dark", iconFolder)) != null && darkMode) {
            button.setSelectedIcon(darkIcon);
            button.setDisabledSelectedIcon(IconUtils.disabledIcon(darkIcon));
            button.setRolloverSelectedIcon(darkIcon);
            ComponentUtils.addAppearanceListener(button, event -> {
                if (ComponentUtils.isDarkMode(button)) {
                    button.setSelectedIcon(darkIcon);
                    button.setDisabledSelectedIcon(IconUtils.disabledIcon(darkIcon));
                    button.setRolloverSelectedIcon(darkIcon);
                } else {
                    button.setSelectedIcon(icon);
                    button.setDisabledSelectedIcon(IconUtils.disabledIcon(icon));
                    button.setRolloverSelectedIcon(icon);
                }
            });
        } else {
            button.setSelectedIcon(icon);
            button.setDisabledSelectedIcon(IconUtils.disabledIcon(icon));
            button.setRolloverSelectedIcon(icon);
        }
    }

    private static void addToolBarSeparator(JToolBar toolBar) {
        toolBar.addSeparator();
    }

    /**
     * Passes the ToggleAction and the new button to a ToggleItemListener registered on the button,
     * then applies the common styling.
     */
    private AbstractButton createToggleButton(final ToggleAction action, final String iconName, final String description) {
        final JToggleButton button;
        (button = new JToggleButton()).addItemListener(new ToggleItemListener(this, action, button));
        return configureButton(button, iconName, description);
    }

    private AbstractButton createActionButton(final Action action, final String iconName, final String description) {
        return createActionButtonWithTip(action, iconName, description, description);
    }

    private AbstractButton createStateToggleButton(final ItemListener actionListeners, final String iconName, final String description, final String tooltip, final boolean state) {
        final JToggleButton button;
        (button = new JToggleButton()).setSelected(state);
        button.addItemListener(actionListeners);
        return configureButton(button, iconName, tooltip);
    }

    private AbstractButton createActionButtonWithTip(final Action action, final String iconName, final String description, final String tooltip) {
        final JButton button;
        (button = new JButton(action)).putClientProperty("hideActionText", Boolean.TRUE);
        return configureButton(button, iconName, tooltip);
    }

    /**
     * Common styling for every toolbar button: loads the normal and "-Dark" icons named by
     * iconName, then sets the unselected and disabled icons, the tooltip and the segmented-button
     * client properties. It returns the same button so callers can chain.
     */
    private AbstractButton configureButton(final AbstractButton button, final String iconName, final String tooltip) {
        final ImageIcon icon = IconUtils.loadIcon(iconName, iconFolder);
        final ImageIcon darkIcon = IconUtils.loadIcon(iconName + "-Dark", iconFolder);
        // Clearing the text keeps buttons icon-only even when they are built from an Action that
        // has a name.
        button.setText(null);
        if (darkIcon != null && darkMode) {
            button.setIcon(darkIcon);
            // The disabled icon is derived from whichever icon is active, so the greyed image
            // matches the current appearance.
            button.setDisabledIcon(IconUtils.disabledIcon(darkIcon));
        } else {
            button.setIcon(icon);
            button.setDisabledIcon(IconUtils.disabledIcon(icon));
        }
        button.setToolTipText(tooltip);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.putClientProperty("JButton.buttonType", "segmented");
        button.putClientProperty("JButton.segmentPosition", "only");
        // Unlike applyIcons, the listener here is added whenever a dark variant exists, whatever
        // the mode at build time, so these icons follow later light and dark switches in both
        // directions.
        if (darkIcon != null) {
            ComponentUtils.addAppearanceListener(button, event -> {
                if (ComponentUtils.isDarkMode(button)) {
                    button.setIcon(darkIcon);
                    button.setDisabledIcon(IconUtils.disabledIcon(darkIcon));
                } else {
                    button.setIcon(icon);
                    button.setDisabledIcon(IconUtils.disabledIcon(icon));
                }
            });
        }
        return button;
    }
}
