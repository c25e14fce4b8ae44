/*
 * Builds the Proxy menu in its constructor and adds each item as it is made, so the menu order is
 * the order of the add calls. First come four toggle items: recording, SSL proxying, throttling
 * and breakpoints. Each one is handed to a listener on the frame, the proxy manager, the proxy
 * configuration or the breakpoints tool. After them come the frame's settings actions, items for
 * the proxy tools, and check boxes for the Windows, macOS and Firefox proxies where each is
 * available. Last are two check boxes whose check marks read the configuration live. The private
 * create and add helpers build the same items one at a time.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.charles.mozilla.MozillaProxySettings;
import com.xk72.charles.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.win32.WindowsProxySettings;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

public class ProxyMenu extends JMenu
{
    public ProxyMenu(String title, final CharlesFrame frame)
    {
        super(title);
        // The context is fetched once here and used for the configuration, the proxy manager, the
        // tools and the two toggle models at the end.
        CharlesContext context = CharlesContext.getInstance();

        final JMenuItem recordAction = new JMenuItem("开始记录");
        // The item starts disabled and this constructor never enables it, so it stays unusable
        // until something that holds it, such as the listeners handed the item below, enables it.
        recordAction.setEnabled(false);
        recordAction.setMnemonic('r');
        // The shortcut is the platform menu key plus R, so Ctrl+R on Windows and Cmd+R on macOS;
        // getMenuShortcutKeyMaskEx returns the extended modifier mask that KeyStroke.getKeyStroke
        // expects.
        recordAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        recordAction.addActionListener(new RecordingActionListener(this, frame));

        // Two listeners share the item: one gets every property change of the frame, the other
        // only the proxy manager's recordingSession property.
        frame.addPropertyChangeListener(new RecordingFramePropertyListener(this, recordAction));
        CharlesContext.getInstance().getProxyManager().addPropertyChangeListener("recordingSession", new RecordingMenuListener(this, recordAction, frame));
        add(recordAction);

        final ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
        // The label is chosen once from isDecryptSSL, true giving the stop text and false the
        // start text; this constructor never relabels it, and the item is then given to the
        // listener registered for decryptSSL changes.
        final JMenuItem sslAction = new JMenuItem(proxyConfiguration.isDecryptSSL() ? "停止SSL代理" : "开始 SSL 代理");
        sslAction.setMnemonic('p');
        // Menu key plus L toggles SSL proxying; the SSL settings action further down uses the same
        // key with Shift added, so the two strokes differ.
        sslAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        sslAction.addActionListener(new SSLProxyingActionListener(this, proxyConfiguration, context));
        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslProxyToggleListener(this, sslAction));
        add(sslAction);

        // Unlike the SSL and breakpoints items, the label is always the start text whatever the
        // current throttling state; only ThrottlingToggleListener, registered on the proxy
        // manager's throttling property, is given the item.
        final JMenuItem throttleAction = new JMenuItem("开始节流");
        throttleAction.setMnemonic('t');
        throttleAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        throttleAction.addActionListener(new ThrottlingActionListener(this, context));
        context.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingToggleListener(this, throttleAction));
        add(throttleAction);

        // The tool is looked up by interface and used straight away, so this constructor needs a
        // breakpoints tool to be registered or it throws a NullPointerException.
        final IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);
        JMenuItem breakpointsAction = new JMenuItem(breakpointsTool.isActive() ? "禁用断点" : "启用断点");
        breakpointsAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        breakpointsAction.addActionListener(new BreakpointsActionListener(this, breakpointsTool));
        // The tool listener is registered on the same tool whose isActive chose the label above,
        // and it receives the item itself.
        breakpointsTool.addToolListener(new BreakpointToolListener(this, breakpointsAction));
        add(breakpointsAction);

        addSeparator();
        add(frame.recordingSettingsAction);
        // add(Action) returns the JMenuItem it creates, which is how the Shift+menu key+L
        // accelerator is chained onto the frame's SSL settings action item.
        add(frame.sslSettingsAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        // Each createDialog call builds a new SettingsDialog owned by the frame around a new
        // ThrottleSettingsPanel; frame is a final parameter so the anonymous class can capture it.
        add(new CharlesShowDialogAction("节流阀设置…") {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new SettingsDialog(frame, "节流阀设置", new ThrottleSettingsPanel());
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        // The proxy tool entries go after the settings actions and before the separator that opens
        // the system proxy section.
        addProxyTools(context);

        addSeparator();

        // Each platform block runs only when its backend reports itself available, so this section
        // holds between zero and three check boxes; the Windows and macOS items both bind
        // Shift+menu key+P.
        if (WindowsProxySettings.isAvailable())
        {
            final JCheckBoxMenuItem windowsMenuItem = new JCheckBoxMenuItem("Windows 代理");
            // The initial check state comes from a single isProxyEnabled read at construction.
            windowsMenuItem.setSelected(WindowsProxySettings.isProxyEnabled());
            windowsMenuItem.setMnemonic('w');
            windowsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

            // The item listener is kept in a variable because the same instance is also given to
            // the settings listener below, which then holds both the check box and the exact
            // listener registered on it.
            final WindowsProxyItemListener windowsMenuItemListener = new WindowsProxyItemListener(this);
            windowsMenuItem.addItemListener(windowsMenuItemListener);

            WindowsProxySettings.addListener(new WindowsProxySettingsListener(this, windowsMenuItem, windowsMenuItemListener));
            add(windowsMenuItem);
        }
        if (MacOSProvider.isMacOSAvailable())
        {
            final JCheckBoxMenuItem macMenuItem = new JCheckBoxMenuItem("macOS 代理");
            macMenuItem.setSelected(MacOSProvider.getInstance().isProxyEnabled());
            macMenuItem.setMnemonic('m');
            macMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

            final MacOSProxyItemListener macMenuItemListener = new MacOSProxyItemListener(this);
            macMenuItem.addItemListener(macMenuItemListener);

            MacOSProvider.getInstance().addPropertyChangeListener(new MacOSProxySettingsListener(this, macMenuItem, macMenuItemListener));
            add(macMenuItem);
        }
        if (MozillaProxySettings.isAvailable())
        {
            final JCheckBoxMenuItem firefoxMenuItem = new JCheckBoxMenuItem("火狐浏览器代理");
            firefoxMenuItem.setSelected(MozillaProxySettings.isProxyEnabled());
            firefoxMenuItem.setMnemonic('f');
            firefoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

            final FirefoxProxyItemListener firefoxMenuItemListener = new FirefoxProxyItemListener(this);
            firefoxMenuItem.addItemListener(firefoxMenuItemListener);

            MozillaProxySettings.addListener(new FirefoxProxySettingsListener(this, firefoxMenuItem, firefoxMenuItemListener));
            add(firefoxMenuItem);
        }

        addSeparator();
        add(frame.proxySettingsAction);
        add(frame.accessControlSettingsAction);

        // The item is built from the frame's action, so a click runs that action; the model is
        // then replaced with one whose isSelected asks the configuration on every call, so the
        // check mark follows the external proxy setting and not the click.
        JCheckBoxMenuItem externalProxyCheckbox = new JCheckBoxMenuItem(frame.externalProxySettingsAction);
        externalProxyCheckbox.setModel(new ExternalProxyToggleModel(this, context));
        add(externalProxyCheckbox);

        JCheckBoxMenuItem remoteControlCheckbox = new JCheckBoxMenuItem(frame.remoteControlSettingsAction);
        remoteControlCheckbox.setModel(new RemoteControlToggleModel(this, context));
        add(remoteControlCheckbox);
    }

    /**
     * Builds the same remote control check box as the constructor's last block and returns it
     * without adding it to the menu.
     */
    private JCheckBoxMenuItem createRemoteControlMenuItem(CharlesFrame frame, CharlesContext context)
    {
        JCheckBoxMenuItem remoteControlCheckbox = new JCheckBoxMenuItem(frame.remoteControlSettingsAction);
        remoteControlCheckbox.setModel(new RemoteControlToggleModel(this, context));
        return remoteControlCheckbox;
    }

    /**
     * Builds the same external proxy check box as the constructor and returns it without adding
     * it.
     */
    private JCheckBoxMenuItem createExternalProxyMenuItem(CharlesFrame frame, CharlesContext context)
    {
        JCheckBoxMenuItem externalProxyCheckbox = new JCheckBoxMenuItem(frame.externalProxySettingsAction);
        externalProxyCheckbox.setModel(new ExternalProxyToggleModel(this, context));
        return externalProxyCheckbox;
    }

    /**
     * Builds the Firefox check box with the same steps as the constructor's Firefox block, but
     * returns it instead of adding it and does not call MozillaProxySettings.isAvailable.
     */
    private JCheckBoxMenuItem createFirefoxProxyMenuItem()
    {
        final JCheckBoxMenuItem firefoxMenuItem = new JCheckBoxMenuItem("火狐浏览器代理");
        firefoxMenuItem.setSelected(MozillaProxySettings.isProxyEnabled());
        firefoxMenuItem.setMnemonic('f');
        firefoxMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
        final FirefoxProxyItemListener firefoxMenuItemListener = new FirefoxProxyItemListener(this);
        firefoxMenuItem.addItemListener(firefoxMenuItemListener);
        MozillaProxySettings.addListener(new FirefoxProxySettingsListener(this, firefoxMenuItem, firefoxMenuItemListener));
        return firefoxMenuItem;
    }

    /**
     * Adds the macOS check box straight to the menu with the same steps as the constructor, but
     * without the isMacOSAvailable check the constructor makes first.
     */
    private void addMacOSProxyMenuItem()
    {
        final JCheckBoxMenuItem macMenuItem = new JCheckBoxMenuItem("macOS 代理");
        macMenuItem.setSelected(MacOSProvider.getInstance().isProxyEnabled());
        macMenuItem.setMnemonic('m');
        macMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        final MacOSProxyItemListener macMenuItemListener = new MacOSProxyItemListener(this);
        macMenuItem.addItemListener(macMenuItemListener);

        MacOSProvider.getInstance().addPropertyChangeListener(new MacOSProxySettingsListener(this, macMenuItem, macMenuItemListener));
        add(macMenuItem);
    }

    /**
     * Adds the Windows check box straight to the menu, without the
     * WindowsProxySettings.isAvailable check the constructor makes first.
     */
    private void addWindowsProxyMenuItem()
    {
        final JCheckBoxMenuItem windowsMenuItem = new JCheckBoxMenuItem("Windows 代理");
        windowsMenuItem.setSelected(WindowsProxySettings.isProxyEnabled());
        windowsMenuItem.setMnemonic('w');
        windowsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

        final WindowsProxyItemListener windowsMenuItemListener = new WindowsProxyItemListener(this);
        windowsMenuItem.addItemListener(windowsMenuItemListener);

        WindowsProxySettings.addListener(new WindowsProxySettingsListener(this, windowsMenuItem, windowsMenuItemListener));
        add(windowsMenuItem);
    }

    /**
     * Walks getProxyTools in order and appends one entry per element: null becomes a separator, a
     * breakpoints tool becomes a plain item followed by its own separator, and any other
     * CharlesGUITool becomes a ToolCheckBoxMenuItem. Elements that are none of these add nothing.
     */
    private void addProxyTools(CharlesContext context)
    {
        CharlesTool tool;
        for (Iterator iterator = context.getProxyTools().iterator(); iterator.hasNext();)
        {
            // The list is read through a raw Iterator, so every non-null element must be a
            // CharlesTool, or this cast throws a ClassCastException.
            tool = (CharlesTool) iterator.next();
            // a null entry marks a separator
            if (tool == null)
            {
                addSeparator();
            }
            else if (tool instanceof IBreakpointsTool)
            {
                // IBreakpointsTool is tested before CharlesGUITool, so a tool that implements both
                // gets the plain action item and the trailing separator, not a check box. For
                // example, the list [breakpoints tool, null, GUI tool] yields an item, a
                // separator, another separator and a check box.
                JMenuItem menuItem = new JMenuItem(((IBreakpointsTool) tool).getAction());
                menuItem.setAccelerator(((IBreakpointsTool) tool).getAccelerator());
                add(menuItem);
                addSeparator();
            }
            else if (tool instanceof CharlesGUITool)
            {
                // The true argument is passed unchanged to ToolCheckBoxMenuItem; ToolsMenu passes
                // the same value for tools that support activation.
                add(new ToolCheckBoxMenuItem((CharlesGUITool) tool, true));
            }
        }
    }

    /**
     * Adds the throttle settings dialog item with Shift+menu key+T, as the constructor's inline
     * block does; add returns the created item so the accelerator can be set afterwards.
     */
    private void addThrottleSettingsMenuItem(final CharlesFrame frame)
    {
        JMenuItem throttlingAction = add(new CharlesShowDialogAction("节流阀设置…")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new SettingsDialog(frame, "节流阀设置", new ThrottleSettingsPanel());
            }
        });
        throttlingAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    }

    /**
     * Builds the same breakpoints item as the constructor and returns it instead of adding it; as
     * there, getTool must find a breakpoints tool.
     */
    private JMenuItem createBreakpointsMenuItem(CharlesContext context)
    {
        final IBreakpointsTool breakpointsTool = context.getTool(IBreakpointsTool.class);
        JMenuItem breakpointsAction = new JMenuItem(breakpointsTool.isActive() ? "禁用断点" : "启用断点");
        breakpointsAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        breakpointsAction.addActionListener(new BreakpointsActionListener(this, breakpointsTool));
        breakpointsTool.addToolListener(new BreakpointToolListener(this, breakpointsAction));
        return breakpointsAction;
    }

    /**
     * Returns the SSL proxying item built as in the constructor: the label comes from the current
     * isDecryptSSL, clicks go to SSLProxyingActionListener, and decryptSSL changes go to
     * SslProxyToggleListener.
     */
    private JMenuItem createSSLProxyingMenuItem(CharlesContext context)
    {
        final ProxyConfiguration proxyConfiguration = context.getConfiguration().getProxyConfiguration();
        final JMenuItem sslAction = new JMenuItem(proxyConfiguration.isDecryptSSL() ? "停止SSL代理" : "开始 SSL 代理");
        sslAction.setMnemonic('p');
        sslAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        sslAction.addActionListener(new SSLProxyingActionListener(this, proxyConfiguration, context));
        proxyConfiguration.addPropertyChangeListener("decryptSSL", new SslProxyToggleListener(this, sslAction));
        return sslAction;
    }

    /**
     * Returns the throttling item built as in the constructor, with the fixed start label and the
     * proxy manager's throttling listener attached.
     */
    private JMenuItem createThrottlingMenuItem(CharlesContext context)
    {
        final JMenuItem throttleAction = new JMenuItem("开始节流");
        throttleAction.setMnemonic('t');
        throttleAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        throttleAction.addActionListener(new ThrottlingActionListener(this, context));
        context.getProxyManager().addPropertyChangeListener("throttling", new ThrottlingToggleListener(this, throttleAction));
        return throttleAction;
    }

    /**
     * The method is static, so it can be called without a menu instance; the message is reported
     * through the context's error method and no dialog is built here.
     */
    public static void showProxyServersInactiveError()
    {
        CharlesContext.getInstance().error("一个或多个必需的代理服务器当前未处于活动状态.请检查代理设置.");
    }

    /**
     * Returns the recording item as the constructor builds it: disabled at creation and wired to
     * both the frame and the proxy manager's recordingSession property.
     */
    private JMenuItem createRecordingMenuItem(CharlesFrame frame)
    {
        final JMenuItem recordAction = new JMenuItem("开始记录");
        recordAction.setEnabled(false);
        recordAction.setMnemonic('r');
        recordAction.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        recordAction.addActionListener(new RecordingActionListener(this, frame));
        frame.addPropertyChangeListener(new RecordingFramePropertyListener(this, recordAction));
        CharlesContext.getInstance().getProxyManager().addPropertyChangeListener("recordingSession", new RecordingMenuListener(this, recordAction, frame));
        return recordAction;
    }

    /** The check mark shows whether remote control is on; clicking opens the settings. */
    private static final class RemoteControlToggleModel extends JToggleButton.ToggleButtonModel {
        /**
         * Only the context is kept, and isSelected reads through it on each call.
         */
        private final CharlesContext context;

        RemoteControlToggleModel(ProxyMenu menu, CharlesContext context) {
            this.context = context;
        }

        @Override
        public boolean isSelected() {
            // The answer ignores the selected flag that clicks store in the parent
            // ToggleButtonModel; the check mark is whatever isEnabled returns at the moment it is
            // read.
            return context.getConfiguration().getRemoteControlConfiguration().isEnabled();
        }
    }

    /** The check mark shows whether the external proxies are on; clicking opens the settings. */
    private static final class ExternalProxyToggleModel extends JToggleButton.ToggleButtonModel {
        private final CharlesContext context;

        ExternalProxyToggleModel(ProxyMenu menu, CharlesContext context) {
            this.context = context;
        }

        @Override
        public boolean isSelected() {
            // As in the remote control model, the stored selection is bypassed and the external
            // proxy configuration is read on each call.
            return context.getConfiguration().getExternalProxyConfiguration().isEnabled();
        }
    }
}
