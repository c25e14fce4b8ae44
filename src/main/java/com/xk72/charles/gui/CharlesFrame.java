package com.xk72.charles.gui;

import com.xk72.charles.FileManagerActions;
import com.xk72.charles.SessionListener;
import com.xk72.charles.gui.frames.ActiveConnectionsFrame;
import com.xk72.charles.gui.frames.ErrorLogFrame;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.EditMenu;
import com.xk72.charles.gui.menus.HelpMenu;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.settings.ACLSettingsPanel;
import com.xk72.charles.gui.settings.ClientSSLCertificatesSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.PromptsSettingsPanel;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.RemoteControlSettingsPanel;
import com.xk72.charles.gui.settings.RootSSLCertificateSettingsPanel;
import com.xk72.charles.gui.settings.SSLProxyingPanel;
import com.xk72.charles.gui.settings.ServerSSLCertificatesSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.settings.StartupSettingsPanel;
import com.xk72.charles.gui.settings.UserInterfaceSettingsPanel;
import com.xk72.charles.model.Session;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import net.miginfocom.swing.MigLayout;

/**
 * The main window: menus, toolbar, the session frames as tabs and the status line. The selected
 * frame points the shared menu actions (the switchboard) at itself.
 */
public class CharlesFrame extends JFrame {
    /**
     * The last frame constructed. It is set in the constructor and never cleared.
     */
    private static CharlesFrame instance;

    public final GuiContext ctx;

    public final JLabel statusLabel = new JLabel(" ");
    public final JLabel recordingIndicatorLabel = new JLabel("记录中");
    public final JLabel throttlingIndicatorLabel = new JLabel("节流");
    public final JLabel unstableIndicatorLabel = new JLabel("Unstable");
    public final JLabel memoryIndicatorLabel = new JLabel();

    public final Action quitAction = new CharlesAction("退出", "退出本程序") {
        public void actionPerformed(ActionEvent e) {
            ctx.exit(0, true);
        }
    };
    /**
     * The supplier runs each time the dialog opens, so every opening gets new panels.
     */
    public final Action preferencesAction = settingsAction("首选项…", "首选项", () -> new SettingsPanel[]{new StartupSettingsPanel(), new PromptsSettingsPanel(), new UserInterfaceSettingsPanel()});
    public final Action proxySettingsAction = settingsAction("代理设置…", "代理设置", () -> new SettingsPanel[]{new ProxySettingsPanel()});
    public final Action recordingSettingsAction = settingsAction("记录设置…", "记录设置", () -> new SettingsPanel[]{new RecordingSettingsPanel()});
    public final Action sslSettingsAction = settingsAction("SSL 代理设置…", "SSL 代理设置", () -> new SettingsPanel[]{
            new SSLProxyingPanel(), new ClientSSLCertificatesSettingsPanel(), new ServerSSLCertificatesSettingsPanel(), new RootSSLCertificateSettingsPanel()});
    public final Action accessControlSettingsAction = settingsAction("访问控制设置…", "访问控制设置", () -> new SettingsPanel[]{new ACLSettingsPanel()});
    public final Action externalProxySettingsAction = settingsAction("外部代理设置…", "外部代理设置", () -> new SettingsPanel[]{new ExternalProxySettingsPanel()});
    public final Action remoteControlSettingsAction = settingsAction("Web 界面设置…", "Web 界面设置", () -> new SettingsPanel[]{new RemoteControlSettingsPanel()});
    public final Action aboutCharlesAction = new CharlesAction("关于", "关于本程序") {
        public void actionPerformed(ActionEvent e) {
            ExtendedJOptionPane.showMessage(CharlesFrame.this, "HTTP/HTTPS 调试代理\n版本 " + ctx.getVersionName() + "\n\n" + System.getProperty("java.vendor") + " " + System.getProperty("java.version"),
                    "关于", JOptionPane.INFORMATION_MESSAGE);
        }
    };

    private final RewriteTool actionSwitchboard = new RewriteTool(this);
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Holds the same panels as the tabs; addFrame and removeFrame keep the two in step.
     */
    private final List<SavableJPanel> frames = new ArrayList<>();
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu windowMenu = new JMenu("窗口");
    private HelpMenu helpMenu;
    /**
     * Null when no frame is selected; the switchboard is then left reset.
     */
    private SavableJPanel selectedFrame;
    private ActiveConnectionsFrame activeConnectionsFrame;
    final ErrorLogFrame errorLogFrame;

    /**
     * Registered on every added frame. A title change renames the tab only while the panel is a
     * tab; a change of closed to true removes the frame.
     */
    private final PropertyChangeListener frameListener = e -> {
        SavableJPanel panel = (SavableJPanel) e.getSource();
        int index = tabs.indexOfComponent(panel);
        if ("title".equals(e.getPropertyName()) && index >= 0) {
            tabs.setTitleAt(index, panel.getTitle());
        } else if ("closed".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue())) {
            removeFrame(panel);
        }
    };

    public CharlesFrame(GuiContext ctx) {
        super("调试代理 " + ctx.getVersionName());
        // Set first, so code called later in this constructor can reach the frame through
        // getInstance.
        instance = this;
        this.ctx = ctx;
        // The window is never closed directly: exit decides, and confirmExit can cancel it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ctx.exit(0, true);
            }
        });

        // Attached early so output from the rest of the construction is captured.
        errorLogFrame = new ErrorLogFrame();
        errorLogFrame.attachToStdOutAndErr();

        menuBar.add(createFileMenu());
        menuBar.add(new EditMenu("编辑", this));
        menuBar.add(actionSwitchboard.getMenu("view"));
        menuBar.add(new ProxyMenu("代理", this));
        menuBar.add(new ToolsMenu("工具", this));
        menuBar.add(createWindowMenu());
        helpMenu = new HelpMenu("帮助", this);
        menuBar.add(helpMenu);
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            UIUtils.applyStyle(menuBar.getMenu(i));
        }
        setJMenuBar(menuBar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new ToolBarBuilder().createToolBar(this), BorderLayout.NORTH);
        // This listener is what points the switchboard at the selected tab. The selected component
        // is null when there are no tabs.
        tabs.addChangeListener(e -> setSelectedFrame((SavableJPanel) tabs.getSelectedComponent()));
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(createStatusBar(), BorderLayout.SOUTH);

        ctx.getProxyManager().addPropertyChangeListener("recordingSession", new FrameStatusListener(this));
        ctx.getProxyManager().addPropertyChangeListener("throttling", new FrameStatusListener(this));
        // Session events may arrive on any thread, so frames are added on the event thread.
        ctx.getFileManager().addSessionListener(new SessionListener() {
            public void sessionCreated(Session session) {
                onEdt(() -> addFrame(new SessionFrame(session)));
            }

            public void sessionOpened(Session session) {
                onEdt(() -> addFrame(new SessionFrame(session)));
            }

            public void sessionFileOpened(Session session, File file) {
                onEdt(() -> addFrame(new SessionFrame(session, file)));
            }
        });
        // A change of categories refreshes highlighting for every open session frame.
        ctx.getConfiguration().getCategoryConfiguration().addPropertyChangeListener("categories", e -> javax.swing.SwingUtilities.invokeLater(() -> {
            for (SavableJPanel frame : frames) {
                if (frame instanceof SessionFrame) {
                    ctx.getHighlightManager().fireHighlightsChanged(((SessionFrame) frame).getSession());
                }
            }
        }));
        throttlingIndicatorLabel.setVisible(ctx.getProxyManager().isThrottling());
        recordingIndicatorLabel.setVisible(false);
        unstableIndicatorLabel.setVisible(false);

        Rectangle screen = getScreenBounds();
        // Default size is 1200x800, shrunk to fit the usable screen area.
        setSize(new Dimension(Math.min(1200, screen.width), Math.min(800, screen.height)));
        setLocationRelativeTo(null);
        // Starts with all actions reset, since no frame is selected yet.
        actionSwitchboard.resetAll();
    }

    private static void onEdt(Runnable r) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(r);
        }
    }

    private interface Panels {
        SettingsPanel[] create();
    }

    /**
     * Each opening of the dialog builds its panels anew through the supplier.
     */
    private Action settingsAction(String name, String title, Panels panels) {
        return new CharlesShowDialogAction(name) {
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(CharlesFrame.this, title, panels.create());
            }
        };
    }

    private JMenu createFileMenu() {
        FileManagerActions files = (FileManagerActions) ctx.getFileManager();
        // Platform menu shortcut modifier: Command on macOS, Ctrl elsewhere.
        int key = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        JMenu menu = new JMenu("文件");
        menu.add(new CharlesAction("新建会话", "新建一个空会话") {
            public void actionPerformed(ActionEvent e) {
                // The new session is not made the recording session.
                addFrame(new SessionFrame(new Session()));
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, key));
        menu.add(files.openSessionAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, key));
        menu.add(files.importSessionAction);
        menu.addSeparator();
        menu.add(actionSwitchboard.getAction("save")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, key));
        menu.add(actionSwitchboard.getAction("saveas"));
        menu.add(actionSwitchboard.getAction("导出"));
        menu.add(actionSwitchboard.getAction("close")).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, key));
        menu.addSeparator();
        menu.add(actionSwitchboard.getAction("clear"));
        menu.addSeparator();
        menu.add(quitAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, key));
        return menu;
    }

    private JMenu createWindowMenu() {
        windowMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // The menu is rebuilt every time it opens, so it lists the current frames under
                // their current titles.
                windowMenu.removeAll();
                windowMenu.add(new AbstractAction("活动连接") {
                    public void actionPerformed(ActionEvent ev) {
                        showActiveConnections();
                    }
                });
                windowMenu.add(new AbstractAction("错误日志") {
                    public void actionPerformed(ActionEvent ev) {
                        addFrame(errorLogFrame);
                    }
                });
                // The separator appears only when there are frames to list below it.
                if (!frames.isEmpty()) {
                    windowMenu.addSeparator();
                }
                for (SavableJPanel frame : frames) {
                    windowMenu.add(new AbstractAction(frame.getTitle()) {
                        public void actionPerformed(ActionEvent ev) {
                            bringToFront(frame);
                        }
                    });
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        return windowMenu;
    }

    private JPanel createStatusBar() {
        JPanel bar = new JPanel(new MigLayout("ins 2 6 2 6", "[grow][][][][]"));
        // wmin 10 lets a long status shrink rather than push the indicators out of view.
        bar.add(statusLabel, "growx, wmin 10");
        bar.add(unstableIndicatorLabel);
        bar.add(throttlingIndicatorLabel);
        bar.add(recordingIndicatorLabel);
        bar.add(memoryIndicatorLabel);
        // Only a top border line, to separate the bar from the tabs.
        bar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getBackground().darker()));
        return bar;
    }

    void showActiveConnections() {
        // A closed frame is replaced by a new one rather than reopened.
        if (activeConnectionsFrame == null || activeConnectionsFrame.isClosed()) {
            activeConnectionsFrame = new ActiveConnectionsFrame();
            // Added to the proxy manager; the closed listener below removes it again.
            ctx.getProxyManager().addProxyListener(activeConnectionsFrame.getListener());
            // Captured so that both listeners refer to this frame even after the field holds a
            // newer one.
            ActiveConnectionsFrame shown = activeConnectionsFrame;
            shown.setCloseAction(new AbstractAction("关闭 活动连接") {
                public void actionPerformed(ActionEvent e) {
                    try {
                        shown.setClosed(true);
                    } catch (PropertyVetoException ignore) {
                        // nothing vetoes closing this window
                    }
                }
            });
            shown.addPropertyChangeListener("closed", e -> {
                ctx.getProxyManager().removeProxyListener(shown.getListener());
                shown.shutdown();
            });
        }
        addFrame(activeConnectionsFrame);
    }

    /**
     * Throws NoCharlesFrameException until the first frame is constructed; check with isCreated
     * first.
     */
    public static CharlesFrame getInstance() {
        if (instance == null) {
            throw new NoCharlesFrameException();
        }
        return instance;
    }

    static boolean isCreated() {
        return instance != null;
    }

    public static Rectangle getScreenBounds() {
        // The usable screen area, excluding task bars and docks.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    public static void showLowMemoryWarning(Component parent, String message) {
        // Queued on the event thread, so this may be called from any thread.
        javax.swing.SwingUtilities.invokeLater(() -> ExtendedJOptionPane.showMessage(parent, message, "内存不足", JOptionPane.WARNING_MESSAGE));
    }

    public RewriteTool getActionSwitchboard() {
        return actionSwitchboard;
    }

    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    /** Adds the frame as a tab (once) and selects it. */
    public void addFrame(SavableJPanel frame) {
        // A frame that is already a tab is only selected.
        if (!frames.contains(frame)) {
            // A frame closed earlier, such as the error log, is reopened before it is added again.
            if (frame.isClosed()) {
                try {
                    frame.setClosed(false);
                } catch (PropertyVetoException ignore) {
                    // reopening is never vetoed
                }
            }
            frames.add(frame);
            // Added once per addition and removed in removeFrame, so adding the frame again does
            // not register the listener twice.
            frame.addPropertyChangeListener(frameListener);
            // Adding the first tab fires the change listener, which selects it.
            tabs.addTab(frame.getTitle(), frame);
        }
        bringToFront(frame);
    }

    private void removeFrame(SavableJPanel frame) {
        frame.removePropertyChangeListener(frameListener);
        frames.remove(frame);
        tabs.remove(frame);
        // Makes sure the selection and switchboard are cleared once the last frame is gone.
        if (frames.isEmpty()) {
            setSelectedFrame(null);
        }
    }

    public SavableJPanel getSelectedFrame() {
        return selectedFrame;
    }

    private void setSelectedFrame(SavableJPanel frame) {
        SavableJPanel old = selectedFrame;
        // Reselecting the same frame does nothing, so its actions are not reset.
        if (old == frame) {
            return;
        }
        selectedFrame = frame;
        // Resets first so the previous frame's actions do not stay attached.
        actionSwitchboard.resetAll();
        if (frame != null) {
            frame.switchActions(actionSwitchboard);
        }
        firePropertyChange("selectedFrame", old, frame);
    }

    public SessionFrame findSessionFrame(Session session) {
        for (SavableJPanel frame : frames) {
            // Matches the session by identity, not by equals.
            if (frame instanceof SessionFrame && ((SessionFrame) frame).getSession() == session) {
                return (SessionFrame) frame;
            }
        }
        return null;
    }


    public void bringToFront() {
        // Restores a minimised window before raising it.
        if (getState() == ICONIFIED) {
            setState(NORMAL);
        }
        setVisible(true);
        toFront();
    }

    public void bringToFront(SavableJPanel frame) {
        // Frames that are not tabs are ignored.
        if (tabs.indexOfComponent(frame) >= 0) {
            tabs.setSelectedComponent(frame);
            Component focus = frame.getInitialFocusComponent();
            if (focus != null) {
                focus.requestFocusInWindow();
            }
        }
    }

    /** Marks which session records (its title gets " *"). */
    public void updateRecordingSession(Session newSession, Session oldSession) {
        // Both are refreshed: the old session loses its mark and the new one gains it. Either may
        // be null.
        for (Session session : new Session[]{oldSession, newSession}) {
            SessionFrame frame = session != null ? findSessionFrame(session) : null;
            if (frame != null) {
                frame.updateName();
            }
        }
    }

    /** A new session frame that records, as at startup (when the preferences ask for one). */
    void startRecording() {
        // Even without the preference, a frame is made when none is open.
        if (ctx.getConfiguration().getStartupConfiguration().isNewSession() || frames.isEmpty()) {
            Session session = new Session();
            SessionFrame frame = new SessionFrame(session);
            addFrame(frame);
            // The frame is added before recording starts, so findSessionFrame already finds it for
            // this session.
            ctx.getProxyManager().setRecordingSession(session);
        }
    }

    public void recreateHelpMenu() {
        // Reinserted at the old index so the help menu keeps its place in the bar.
        int index = menuBar.getComponentIndex(helpMenu);
        menuBar.remove(helpMenu);
        helpMenu = new HelpMenu("帮助", this);
        UIUtils.applyStyle(helpMenu);
        menuBar.add(helpMenu, index);
        menuBar.revalidate();
    }

    /** Closes every frame (asking about unsaved sessions); false when the user cancels. */
    boolean confirmExit(boolean prompt) {
        // Without prompting, frames are left open and exit goes ahead.
        if (!prompt) {
            return true;
        }
        // Iterates over a copy, because closing a frame removes it from frames through
        // frameListener.
        for (SavableJPanel frame : new ArrayList<>(frames)) {
            try {
                frame.setClosed(true);
            } catch (PropertyVetoException e) {
                // A veto means the user cancelled; frames closed before it stay closed.
                return false;
            }
        }
        return true;
    }
}
