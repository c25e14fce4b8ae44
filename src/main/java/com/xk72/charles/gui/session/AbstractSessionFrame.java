/*
 * Hosts one recorded session in a split pane: a tabbed navigator on one side, offering a structure
 * tree and a sequence view that is either a tree or a table depending on configuration, and a
 * detail view panel on the other. Both constructors set the shared context, session and managers,
 * then call init(), which registers listeners on the session, the highlight manager, the host
 * focus manager and the user-interface configuration. init() also builds both navigators with
 * their filter controls and restores the saved tab, orientation and divider; close() removes those
 * same registrations. Filter text and the focus checkbox are turned into a ModelFilter by
 * buildFilter or createStructureFilter, applied through debouncers, with any error shown in red
 * help text. Selection in the active navigator decides which transaction actions are enabled,
 * subclasses fill the right panel through setCurrentViewPanel, and saving writes the session with
 * SerializedSessionExporter.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.FocusFilter;
import com.xk72.charles.KeywordFilter;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.RegexFilter;
import com.renleto.export.SerializedSessionExporter;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiContext;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.ComponentUtils;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.navigator.NavigatorContext;
import com.xk72.charles.gui.navigator.NavigatorTransferHandler;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.session.actions.ExportSessionAction;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.session.navigation.SequenceNavigator;
import com.xk72.charles.gui.session.popups.HostPopupMenu;
import com.xk72.charles.gui.session.popups.MultipleNodePopupMenu;
import com.xk72.charles.gui.session.popups.PathPopupMenu;
import com.xk72.charles.gui.session.popups.TransactionPopupMenu;
import com.xk72.charles.gui.session.tables.SequenceTable;
import com.xk72.charles.gui.session.tables.SequenceTableModel;
import com.xk72.charles.gui.session.trees.SequenceTreeModel;
import com.xk72.charles.gui.session.trees.SequenceTreeNavigator;
import com.xk72.charles.gui.session.trees.StructureTreeModel;
import com.xk72.charles.gui.session.trees.TreeNavigator;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.gui.transaction.frames.ViewPanel;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelFilter;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeGroup;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.util.Debouncer;
import com.xk72.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Subclasses implement viewModelNode and viewModelNodes; the rest is shared wiring between the two
 * navigators, their filters, the right-hand view panel and the application menu switchboard.
 */
public abstract class AbstractSessionFrame extends SavableJPanel implements SelectionListener {
    private static Logger logger = Logger.getLogger(AbstractSessionFrame.class.getName());

    /**
     * The tab titles double as the values stored under NAV_TABS_MODE_KEY; init compares the saved
     * string with them to pick index 0 (structure) or 1 (sequence), and activeNavigator relies on
     * that same index order.
     */
    private static final String SEQUENCE_TAB_TITLE = "序列";
    private static final String STRUCTURE_TAB_TITLE = "结构";

    /**
     * Separate divider positions are kept for each split orientation; updateOrientation reads them
     * with defaults of 300 for horizontal and 200 for vertical.
     */
    private static final String DIVIDER_HORIZONTAL_KEY = "SessionFrame.splitPlane.dividerLocation.horizontal";
    private static final String DIVIDER_VERTICAL_KEY = "SessionFrame.splitPlane.dividerLocation.vertical";
    private static final String NAV_TABS_MODE_KEY = "SessionFrame.navTabs.mode";

    /**
     * Configuration keys read in init: whether filter text is treated as a regular expression
     * (default false), and the transaction limit handed to the sequence navigator model (default
     * 0).
     */
    private static String FILTER_REGEX_KEY = "sequence.filterRegex";
    private static String MAX_TRANSACTIONS_KEY = "sequence.maxTransactions";

    /**
     * Read from the configuration in init and kept in step by ConfigChangeListener;
     * sequenceFilterRegex picks between regex and keyword filters for both the sequence and the
     * structure filter fields.
     */
    boolean autoScrollSequence;
    boolean sequenceFilterRegex;

    protected GuiContext ctx;

    /**
     * Display name of the frame, kept apart from the file; setFile derives it from the file name,
     * and getName returns it instead of the Component name.
     */
    private String name;

    // Right-hand side
    ViewPanel currentViewPanel;

    protected final Session session;
    private NavigatorContext<ModelNode> structureNav;
    /**
     * createSequenceNav can replace this object when the sequence layout setting changes, so a
     * reference to it held elsewhere may go stale.
     */
    NavigatorContext<ModelNode> sequenceNav;

    // Left-hand side
    JTabbedPane navTabs;
    /**
     * Last layout value applied by updateOrientation: 0 means a horizontal split, any other value
     * a vertical one; changes are announced as the "orientation" property.
     */
    private int orientation;

    /**
     * Holds the component of currentViewPanel, or nothing after clearViewer.
     */
    private JPanel rightPanel;
    JSplitPane splitPane;


    /**
     * Null until switchActions first runs; updateViewMenu and switchSelectionActions dereference
     * it, so they can only run once switchActions has assigned it.
     */
    protected MenuActionSource actionSwitchboard;

    /**
     * Its state decides whether createFocusFilter adds a host focus filter; the initial value
     * comes from the configuration in init.
     */
    final JCheckBox sequenceFocusFilter = new JCheckBox("重点");
    /**
     * Escape clears the field rather than passing the key on; the text change then reaches the
     * document listener added in init, which reruns the sequence filter.
     */
    private final JTextField sequenceKeywordFilter = new JTextField(3) {
        @Override
        protected void processKeyEvent(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                setText("");
            } else {
                super.processKeyEvent(e);
            }
        }
    };
    /**
     * Both help areas stay hidden until building or applying a filter throws, and then show the
     * exception message in red.
     */
    private final JTextArea sequenceHelp = FormUtils.createHelpText("");
    private final JTextField structureFilter = new JTextField();
    private final JTextArea structureHelp = FormUtils.createHelpText("");

    /**
     * The transaction actions below read element 0 of this array; clearViewer resets it to null
     * after removing the "RecordingLimitListener.DontExpire" property from each node.
     */
    ModelNode[] selectedNodes;

    // Focus
    private final FocusManager hostFocusManager;

    /**
     * Casts the first selected node without checking it; switchSelectionActions installs this
     * action as a delegate only when the active navigator's first selected node is a Transaction.
     */
    private final Action repeatTransactionAction = new AbstractAction("重复") {
        public void actionPerformed(ActionEvent actionEvent) {
            TransactionManager.getInstance().repeat((Transaction) selectedNodes[0]);
        }
    };

    /**
     * Same guard as the repeat action; the advanced repeat is given the default compose
     * configuration.
     */
    private final Action advancedRepeatTransactionAction = new AbstractAction("高级重复…") {
        public void actionPerformed(ActionEvent actionEvent) {
            TransactionManager.getInstance().advancedRepeat((Transaction) selectedNodes[0], ComposeConfiguration.getDefaultComposeConfiguration());
        }
    };


    /**
     * Unlike the other transaction actions, this one checks the selection itself, since
     * switchActions installs it unconditionally. Compose runs only if ctx.lockForProxy() succeeds,
     * and the finally block releases the lock even when compose throws; if the lock is refused
     * nothing happens.
     */
    private final Action composeAction = new AbstractAction("撰写") {
        public void actionPerformed(ActionEvent actionEvent) {
            if (!(selectedNodes != null && selectedNodes[0] instanceof Transaction)) {
                return;
            }
            if (ctx.lockForProxy()) {
                try {
                    TransactionManager.getInstance().compose((Transaction) selectedNodes[0]);
                } finally {
                    ctx.unlockForProxy();
                }
            }
        }
    };

    /**
     * Relies on the same Transaction guard in switchSelectionActions as the repeat action.
     */
    private final Action validateTransactionAction = new AbstractAction("验证") {
        public void actionPerformed(ActionEvent actionEvent) {
            TransactionManager.getInstance().validate((Transaction) selectedNodes[0]);
        }
    };

    /**
     * Relies on the same Transaction guard in switchSelectionActions as the repeat action.
     */
    private final Action publishTransactionAction = new AbstractAction("发布 Gist") {
        public void actionPerformed(ActionEvent actionEvent) {
            TransactionManager.getInstance().publishGist((Transaction) selectedNodes[0]);
        }
    };

    /**
     * Created in both constructors with this frame as its search target and disposed in
     * removeNotify.
     */
    final AdvancedFindDialog findDialog;
    
    final HighlightManager highlightManager;
    /**
     * Registered with highlightManager in init and removed in close; init also calls it once so
     * existing highlights are applied straight away.
     */
    private final HighlightListener highlightListener = new SessionHighlightListener(this);

    /**
     * Rebuilds the sequence filter from the keyword field, the regex flag and the focus checkbox,
     * and installs it on the navigator model. On success the help text is hidden and cleared; if
     * building or installing throws, the exception message is shown instead. The Debouncer
     * receives a delay argument of 400 and is fired by runSequenceFilter.
     */
    final Debouncer sequenceFilterDebouncer = new Debouncer(() -> {
        try {
            ((SequenceNavigator) sequenceNav.getModel())
                    .setFilter(buildFilter());
            sequenceHelp.setVisible(false);
            sequenceHelp.setText(null);
        } catch (Exception ex) {
            sequenceHelp.setText(ex.getMessage());
            sequenceHelp.setVisible(true);
        }
    }, 400L);

    /**
     * Same pattern for the structure tree: createStructureFilter's result goes to the
     * StructureTreeModel, and failures appear in structureHelp.
     */
    final Debouncer structureFilterDebouncer = new Debouncer(() -> {
        try {
            ((StructureTreeModel) structureNav.getModel())
                    .setFilter(createStructureFilter());
            structureHelp.setVisible(false);
            structureHelp.setText(null);
        } catch (Exception ex) {
            structureHelp.setText(ex.getMessage());
            structureHelp.setVisible(true);
        }
    }, 400L);

    /**
     * Held in fields so each navigator, including any sequence navigator rebuilt later, gets the
     * same mouse and key adapter instances.
     */
    private final MouseAdapter popupMouseAdapter = new PopupMouseAdapter(this);
    private final KeyAdapter keyAdapter = new NavKeyAdapter(this);
    /**
     * Scroll pane around the sequence navigator; updateSequenceNav swaps its viewport view when
     * the navigator is recreated.
     */
    private JScrollPane sequenceNavPanel;
    /**
     * Kept as fields so close can remove exactly the instances init registered.
     */
    private final ModelDescendantListener selectionListener = new ModelSelectionListener(this);
    private final ChangeListener hostFocusListener = new HostFocusListener(this);
    /**
     * Assigned in init and removed from the configuration in close.
     */
    private PropertyChangeListener layoutChangeListener;
    private PropertyChangeListener configChangeListener;

    /**
     * A null file is rejected immediately. ctx, session and both managers are set before setFile
     * and init because init registers listeners on them, and findDialog exists before init so
     * switchActions can use it.
     */
    public AbstractSessionFrame(Session session, File file) {
        if (file == null) {
            throw new NullPointerException("文件为空");
        }

        ctx = GuiContext.getInstance();

        this.session = session;

        hostFocusManager = ctx.getHostFocusManager();
        highlightManager = ctx.getHighlightManager();

        setFile(file);

        findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    /**
     * No file is set here, so the save action installed by init routes its first save through the
     * save-as dialog.
     */
    public AbstractSessionFrame(Session session, String name) {
        ctx = GuiContext.getInstance();

        this.session = session;

        hostFocusManager = ctx.getHostFocusManager();
        highlightManager = ctx.getHighlightManager();

        setName(name);

        findDialog = new AdvancedFindDialog(CharlesFrame.getInstance(), this);

        init();
    }

    /**
     * Disposes the find dialog whenever this panel leaves the component hierarchy, after the
     * superclass has done its own removal work.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        findDialog.dispose();
    }

    /**
     * Order matters: structureNav must exist before its filter is set, sequenceNav before its
     * model receives the transaction limit, and navTabs before updateOrientation reads the
     * selected tab. The navigator tabs are added to the split pane before rightPanel, so they
     * become the left or top component.
     */
    protected void init() {
        // model listeners
        session.addModelDescendantListener(selectionListener);
        highlightManager.addHighlightListener(highlightListener);
        // Passes the session's descendant events to the highlight manager; close removes this
        // registration again.
        session.addModelDescendantListener(ctx.getHighlightManager());

        highlightListener.highlightsChanged();

        final AbstractSessionFrame self = this;

        // relayout when the navigator layouts change
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        // One listener instance watches both navigator layout properties; it is stored so close
        // can remove it from both.
        layoutChangeListener = new LayoutChangeListener(ui, self);
        ui.addPropertyChangeListener("sessionNavSequenceLayout", layoutChangeListener);
        ui.addPropertyChangeListener("sessionNavStructureLayout", layoutChangeListener);

        // split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        UIUtils.applyStyle(splitPane);
        add(splitPane, BorderLayout.CENTER);

        // The structure tree model is given the host focus manager; the navigator listeners track
        // selection and switching, and the transfer handler wraps the component's existing one
        // with access to the session.
        structureNav = new TreeNavigator(new StructureTreeModel(session, hostFocusManager));
        structureNav.addNavigatorListener(new NavigatorSelectionListener(this));
        structureNav.addNavigatorListener(new SwitchNavigatorListener(this));
        structureNav.getComponent().addMouseListener(popupMouseAdapter);
        structureNav.getComponent().addKeyListener(keyAdapter);
        structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));
        ((StructureTreeModel) structureNav.getModel()).setFilter(createStructureFilter());

        // Builds a tree or a table for the sequence view, depending on the configured layout, and
        // applies the current filter.
        createSequenceNav();

        // configuration
        autoScrollSequence = ui.isAutoScroll();
        sequenceFilterRegex = ui.getBooleanProperty(FILTER_REGEX_KEY, false);
        ((SequenceNavigator) sequenceNav.getModel()).setMaxTransactions(
                ui.getIntProperty(MAX_TRANSACTIONS_KEY, 0));

        // Set before FocusCheckListener is attached further down, so restoring the saved state
        // does not trigger that listener.
        sequenceFocusFilter.setSelected(ui.isSequenceFocused());
        configChangeListener = new ConfigChangeListener(ui, self);
        // Registered without a property name, so it receives every property change of the
        // interface configuration.
        ui.addPropertyChangeListener(configChangeListener);

        // sequence panel
        final JPanel sequencePanel = new JPanel();
        sequencePanel.setLayout(new BorderLayout());

        sequenceNavPanel = new JScrollPane(sequenceNav.getComponent());
        UIUtils.applyStyle(sequenceNavPanel);

        sequencePanel.add(sequenceNavPanel, BorderLayout.CENTER);

        // The control panel
        final JPanel panel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        // In dark mode the control bar gets a fixed dark grey, opaque background; otherwise the
        // background is cleared and the panel made transparent so its parent shows through. With
        // hidemode 3, MigLayout gives invisible components no space, so the hidden help text
        // collapses.
        ComponentUtils.addAppearanceListener(panel, event -> {
            if (ComponentUtils.isDarkMode(panel)) {
                panel.setBackground(new Color(49, 49, 51));
                panel.setOpaque(true);
            } else {
                panel.setBackground(null);
                panel.setOpaque(false);
            }
        });

        // the keyword panel
        sequenceKeywordFilter.getDocument().addDocumentListener(new SequenceKeywordListener(this));

        // the focus checkbox
        sequenceFocusFilter.addItemListener(new FocusCheckListener(this, ui));
        // Registered so the sequence view can react when the set of focused hosts changes; close
        // removes it.
        hostFocusManager.addHostFocusListener(hostFocusListener);

        panel.add(new JLabel("过滤:"));
        // The keyword field takes the spare width; "wrap" on the settings button ends the row, so
        // the help text starts a new one.
        panel.add(sequenceKeywordFilter, "push, grow");

        panel.add(sequenceFocusFilter);

        final JButton settings = new JButton("设置");
        settings.addActionListener(new SequenceSettingsAction(this));
        panel.add(settings, "wmin button, wrap");

        // help label
        sequenceHelp.setForeground(Color.red);
        // Hidden until the sequence filter debouncer reports an exception.
        sequenceHelp.setVisible(false);
        panel.add(sequenceHelp, "push, grow");

        sequencePanel.add(panel, BorderLayout.SOUTH);


        // now the tab pane
        navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.applyStyle(navTabs);

        // structure
        final JPanel structurePanel = new JPanel();
        structurePanel.setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(structureNav.getComponent());
        UIUtils.applyStyle(scrollPane);
        structurePanel.add(scrollPane, BorderLayout.CENTER);

        // the keyword panel
        structureFilter.getDocument().addDocumentListener(new StructureFilterDocumentListener(this));

        // Same dark-mode handling and layout constraints as the sequence control bar.
        final JPanel filterPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        ComponentUtils.addAppearanceListener(filterPanel, event -> {
            if (ComponentUtils.isDarkMode(filterPanel)) {
                filterPanel.setBackground(new Color(49, 49, 51));
                filterPanel.setOpaque(true);
            } else {
                filterPanel.setBackground(null);
                filterPanel.setOpaque(false);
            }
        });

        filterPanel.add(new JLabel("过滤:"));
        filterPanel.add(structureFilter, "push, grow, wrap");

        // help label
        structureHelp.setForeground(Color.red);
        // Hidden until the structure filter debouncer reports an exception.
        structureHelp.setVisible(false);
        filterPanel.add(structureHelp, "push, grow");

        structurePanel.add(filterPanel, BorderLayout.SOUTH);

        // wrap it up
        navTabs.add(STRUCTURE_TAB_TITLE, structurePanel);
        // This insertion order fixes index 0 as structure and 1 as sequence, which
        // activeNavigator, toggleNavTab and updateOrientation depend on.
        navTabs.add(SEQUENCE_TAB_TITLE, sequencePanel);

        splitPane.add(navTabs);

        // restore the selected tab
        final String mode = ui.getStringProperty(NAV_TABS_MODE_KEY, null);
        // A null or unrecognised saved value leaves the first tab, structure, selected.
        // NavTabsChangeListener is added only later, so restoring the tab does not trigger it.
        if (mode != null) {
            if (mode.equals(STRUCTURE_TAB_TITLE)) {
                navTabs.setSelectedIndex(0);
            } else if (mode.equals(SEQUENCE_TAB_TITLE)) {
                navTabs.setSelectedIndex(1);
            }
        }

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        // Added second, so the view panel becomes the right or bottom component of the split.
        splitPane.add(rightPanel);

        // orientation and divider
        updateOrientation();
        // updateOrientation has just applied the orientation and the divider position for the
        // selected tab.
        splitPane.validate();

        // save divider on move
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerListener(this, ui));

        // update whether selected in sequence or structure
        navTabs.addChangeListener(new NavTabsChangeListener(this, ui));

        // initialize the host filter
        hostFocusManager.setFocusedHosts(
                ctx.getConfiguration()
                        .getFocusConfiguration()
                        .getHosts());

        // Without a file, or with one not ending in ".chls", save(false) still opens the dialog
        // because save forces saveAs in those cases.
        setSaveAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getFile() == null) {
                    save(true);
                } else {
                    save(false);
                }
            }
        });

        setSaveAsAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save(true);
            }
        });

        // A vetoed close is swallowed, leaving the frame open.
        setCloseAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // closing asks about unsaved changes and calls close(); the main frame then drops the tab
                try {
                    setClosed(true);
                } catch (java.beans.PropertyVetoException ignore) {
                    // the user kept the session open
                }
            }
        });
    }

    @Override
    protected boolean isPromptToSave() {
        // Whether closing a dirty session asks to save comes from the interface configuration.
        return ctx.getConfiguration().getUserInterfaceConfiguration().isPromptToSaveSessions();
    }

    @Override
    protected boolean showDontShowPrompt() {
        // Asks the superclass to include a "don't show again" choice in the save prompt.
        return true;
    }

    @Override
    protected void setPromptToSave(boolean promptToSave) {
        // The choice is written to the configuration and saved at once, so it applies to later
        // sessions too.
        ctx.getConfiguration().getUserInterfaceConfiguration().setPromptToSaveSessions(promptToSave);
        ctx.saveConfig();
    }

    @Override
    public Component getInitialFocusComponent() {
        // Focus goes to whichever navigator tab is selected.
        return activeNavigator().getComponent();
    }

    /**
     * If the proxy is recording into this session, recording is stopped first. After the listeners
     * are removed and the structure tree model disposed, the superclass's close result is returned
     * unchanged.
     */
    @Override
    protected boolean close() {
        // stop recording into this session
        if (ctx.getProxyManager().getRecordingSession() == session) {
            ctx.getProxyManager().setRecordingSession(null);
        }
        // Undoes the registrations made in init().
        highlightManager.removeHighlightListener(highlightListener);

        session.removeModelDescendantListener(highlightManager);
        session.removeModelDescendantListener(selectionListener);
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        ui.removePropertyChangeListener("sessionNavSequenceLayout", layoutChangeListener);
        ui.removePropertyChangeListener("sessionNavStructureLayout", layoutChangeListener);
        ui.removePropertyChangeListener(configChangeListener);
        hostFocusManager.removeHostFocusListener(hostFocusListener);
        ((StructureTreeModel) structureNav.getModel()).dispose();

        return super.close();
    }

    /**
     * Points the shared menu actions at delegates bound to this frame. The export action receives
     * the file name without its extension, or null when there is no file. actionSwitchboard must
     * be stored before updateViewMenu and switchSelectionActions, because both read it.
     */
    @Override
    public void switchActions(MenuActionSource actionSwitchboard) {
        super.switchActions(actionSwitchboard);

        actionSwitchboard.getAction("clear").setDelegate(new com.xk72.charles.gui.session.actions.ClearSessionAction() {
            protected void clear() {
                AbstractSessionFrame.this.clear();
            }

            protected String getTitle() {
                return getName();
            }
        });

        actionSwitchboard.getAction("导出").setDelegate((new ExportSessionAction(session, getFile() != null ? StringUtils.removeExtension(getFile().getName()) : null)));

        actionSwitchboard.getAction("find").setDelegate(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                findDialog.toggleVisible();
            }
        });

        // If the find dialog is visible, the search runs again; otherwise the first press only
        // opens the dialog.
        actionSwitchboard.getAction("findNext").setDelegate(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (findDialog.isVisible()) {
                    new AdvancedFindAction(AbstractSessionFrame.this, findDialog).actionPerformed(actionEvent);
                } else {
                    findDialog.setVisible(true);
                }
            }
        });

        // The dialog's direction is toggled before the search runs, so the direction in effect
        // after this call differs from the one before it.
        actionSwitchboard.getAction("findPrevious").setDelegate(new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (findDialog.isVisible()) {
                    findDialog.toggleDirection();

                    new AdvancedFindAction(AbstractSessionFrame.this, findDialog).actionPerformed(actionEvent);
                } else {
                    findDialog.setVisible(true);
                }
            }
        });

        actionSwitchboard.getAction("compose").setDelegate(composeAction);
        actionSwitchboard.getAction("composeNew").setDelegate(new ComposeNewAction(session));

        this.actionSwitchboard = actionSwitchboard;

        updateViewMenu();
        switchSelectionActions();
    }

    /**
     * Does nothing unless this frame is the active one. The view menu is reset and rebuilt with
     * the two tab items, the current view panel's own actions and the default items. A separator
     * is added only if the panel left none at the end, so no two separators appear in a row.
     */
    private void updateViewMenu() {
        if (!actionSwitchboard.isActiveFrame(this)) {
            return;
        }

        final ViewMenu viewMenu = (ViewMenu) actionSwitchboard.getMenu("view");
        viewMenu.reset();

        // Both items call toggleNavTab, so each switches to whichever tab is not currently
        // selected; the shortcuts are the platform menu modifier with 9 and with 0.
        final JMenuItem structure = viewMenu.add(new AbstractAction("结构") {
            public void actionPerformed(ActionEvent e) {
                toggleNavTab();
            }
        });
        structure.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        final JMenuItem sequence = viewMenu.add(new AbstractAction("序列") {
            public void actionPerformed(ActionEvent e) {
                toggleNavTab();
            }
        });
        sequence.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

        viewMenu.addSeparator();
        final ViewPanel panel = getCurrentViewPanel();
        if (panel != null) {
            panel.switchActions(actionSwitchboard);
        }

        if (!viewMenu.isLastIsSeparator()) {
            viewMenu.addSeparator();
        }

        viewMenu.addDefaultItems();
    }

    /**
     * Update the rest of the actions.
     */
    protected void switchSelectionActions() {
        // Like updateViewMenu, this skips frames that are not the active one.
        if (!actionSwitchboard.isActiveFrame(this)) {
            return;
        }

        final NamedAction repeatAction = actionSwitchboard.getAction("repeatTransactionAction");
        final NamedAction advancedRepeatAction = actionSwitchboard.getAction("advancedRepeatTransactionAction");
        final NamedAction validateAction = actionSwitchboard.getAction("validateTransactionAction");
        final NamedAction publishGistAction = actionSwitchboard.getAction("publishTransactionAction");

        final ModelNode[] nodes;
        // Reads the live selection of the active navigator rather than selectedNodes. A
        // Transaction as the first node installs all four delegates; anything else, including no
        // selection, sets them to null.
        if ((nodes = activeNavigator().getSelection()) != null && nodes[0] instanceof Transaction) {
            repeatAction.setDelegate(repeatTransactionAction);
            advancedRepeatAction.setDelegate(advancedRepeatTransactionAction);
            validateAction.setDelegate(validateTransactionAction);
            publishGistAction.setDelegate(publishTransactionAction);
        } else {
            repeatAction.setDelegate(null);
            advancedRepeatAction.setDelegate(null);
            validateAction.setDelegate(null);
            publishGistAction.setDelegate(null);
        }
    }

    /**
     * Returns true if the session has been modified
     * since it was last saved.
     *
     * @return boolean
     */
    @Override
    public boolean isDirty() {
        // Dirty state lives on the session, so any change made to the session marks the frame as
        // unsaved.
        return session.isDirty();
    }

    @Override
    public void setDirty(boolean dirty) {
        session.setDirty(dirty);
    }

    /**
     * Sets the file. By default, it also determines a new name
     * for the session, based on the file name.
     *
     * @param file File
     */
    @Override
    public void setFile(File file) {
        // The name is derived from the last dot: "capture.chls" gives "capture", "a.b.chls" gives
        // "a.b", a name without a dot is used whole, and ".chls" gives the empty string. A null
        // file keeps the current name. The save action label gets an ellipsis when there is no
        // file, since saving will open a dialog; the null check lets this run before init has
        // installed a save action.
        super.setFile(file);

        if (file != null) {
            // remove the extension
            final String path = file.getName();
            int pos = path.lastIndexOf(".");
            if (pos != -1) {
                setName(path.substring(0, pos));
            } else {
                setName(path);
            }
        }

        if (getSaveAction() != null) {
            getSaveAction().putValue(Action.NAME, file != null ? "保存会话" : "保存会话…");
        }
    }

    @Override
    public String getName() {
        // Returns the session name field, not the name that Component stores.
        return name;
    }

    /**
     * Sets the name of the frame.
     * This is distinct to the file.
     *
     * @param name String
     */
    @Override
    public void setName(String name) {
        // The test passes unless both values are the same non-null reference;
        // Component.firePropertyChange still drops equal non-null pairs, so changing "a" to a
        // separate "a" notifies no one. The title is refreshed in every case, which updateName
        // relies on.
        final String oldName = this.name;

        this.name = name;

        if (oldName != name || oldName == null || name == null || !oldName.equals(name)) {
            firePropertyChange("name", oldName, name);
        }

        setTitleFromName(name);
    }


    /**
     * A trailing " *" marks the session the proxy is recording into: the name "capture" while
     * recording gives the title "capture *". A null name clears the title.
     */
    protected void setTitleFromName(String name) {
        if (name == null) {
            setTitle(null);
        } else {
            setTitle(name + (ctx.getProxyManager().getRecordingSession() == session ? " *" : ""));
        }
    }

    /**
     * Call this to force an update to the name if the default formatting changes.
     */
    public void updateName() {
        // Re-applies the same name only to refresh the title, for example after recording moves to
        // or away from this session.
        setName(name);
    }


    @Override
    protected boolean save(boolean saveAs) {
        // The dialog is forced when asked for, when there is no file, or when the file name does
        // not end in ".chls" (the check is case-sensitive). A session opened from "traffic.har"
        // therefore goes through the dialog rather than being written over that file in the
        // serialized format.
        return super.save(saveAs || getFile() == null || !getFile().getName().endsWith(".chls"));
    }


    @Override
    protected File approveFile(File file) {
        // ".chls" is appended only when the name has no dot at all: "capture" becomes
        // "capture.chls", while "capture.txt" and "my.session" are kept as they are.
        String path = file.getName();
        int pos = path.lastIndexOf(".");
        if (pos == -1) {
            file = new File(file.getParentFile(), path + ".chls");
        }

        return file;
    }

    @Override
    protected JFileChooser fileChooser() {
        // Adds a ".chls" filter to the shared chooser; files with other extensions can still be
        // picked through the chooser's other filters.
        final JFileChooser fileChooser = FileChooserFactory.createFileChooser();
        final ExtensionFileFilter extensionFileFilter = new ExtensionFileFilter();
        extensionFileFilter.addExtension("chls");
        extensionFileFilter.setDescription("Charles会话文件");
        fileChooser.addChoosableFileFilter(extensionFileFilter);
        return fileChooser;
    }

    /**
     * Builds the navigation UI.
     */
    private void buildNavigation() {
        // Builds the same split pane, tabs, restored tab, orientation and listeners as init, but
        // through createStructureNav, createSequenceNav and the two panel builders.
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        ui.addPropertyChangeListener("sessionNavSequenceLayout", new LayoutChangeListener(ui, this));
        ui.addPropertyChangeListener("sessionNavStructureLayout", new LayoutChangeListener(ui, this));

        // split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        UIUtils.applyStyle(splitPane);
        add(splitPane, BorderLayout.CENTER);

        // create the trees
        createStructureNav();
        // Must come before createSequencePanel, which casts this navigator's model and wraps its
        // component in the scroll pane.
        createSequenceNav();

        // sequence panel
        final JPanel sequencePanel = createSequencePanel(ui);

        // now the tab pane
        navTabs = new JTabbedPane(JTabbedPane.TOP);
        UIUtils.applyStyle(navTabs);

        // structure
        final JPanel structurePanel = createStructurePanel();

        // wrap it up
        navTabs.add(STRUCTURE_TAB_TITLE, structurePanel);
        navTabs.add(SEQUENCE_TAB_TITLE, sequencePanel);

        splitPane.add(navTabs);

        // restore the selected tab
        final String mode = ui.getStringProperty(NAV_TABS_MODE_KEY, null);
        if (mode != null) {
            if (mode.equals(STRUCTURE_TAB_TITLE)) {
                navTabs.setSelectedIndex(0);
            } else if (mode.equals(SEQUENCE_TAB_TITLE)) {
                navTabs.setSelectedIndex(1);
            }
        }

        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        splitPane.add(rightPanel);

        // orientation and divider
        updateOrientation();
        splitPane.validate();

        // save divider on move
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new DividerListener(this, ui));

        // update whether selected in sequence or structure
        navTabs.addChangeListener(new NavTabsChangeListener(this, ui));
    }

    /**
     * Recreates the sequence navigator if its configured layout has changed.
     */
    private void updateSequenceNav() {
        // Layout 0 needs a SequenceTreeNavigator and any other value a SequenceTable; the
        // navigator is rebuilt only when the current one is the wrong kind. Switching from layout
        // 0 to 1 therefore builds a table and places it in the existing scroll pane.
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();

        boolean update;
        if (ui.getSessionNavSequenceLayout() == 0) {
            update = !(sequenceNav instanceof SequenceTreeNavigator);
        } else {
            update = !(sequenceNav instanceof SequenceTable);
        }


        if (update) {
            createSequenceNav();

            sequenceNavPanel.setViewportView(sequenceNav.getComponent());
        }
    }

    /**
     * The new navigator gets the same navigator listeners, shared mouse and key adapters and
     * wrapped transfer handler as the structure tree. It is filtered from the current field
     * contents, so a rebuilt view keeps the active filter.
     */
    private void createSequenceNav() {
        // sequence table
        final SequenceHost host = new SequenceHost(this);

        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        if (ui.getSessionNavSequenceLayout() == 0) {
            sequenceNav = new SequenceTreeNavigator(new SequenceTreeModel(session, host));
        } else {
            sequenceNav = new SequenceTable(new SequenceTableModel(session, host));
        }

        sequenceNav.addNavigatorListener(new NavigatorSelectionListener(this));
        sequenceNav.addNavigatorListener(new SwitchNavigatorListener(this));

        final JComponent component = sequenceNav.getComponent();
        component.addMouseListener(popupMouseAdapter);
        component.addKeyListener(keyAdapter);
        component.setTransferHandler(new NavigatorTransferHandler(sequenceNav.getComponent().getTransferHandler(), session));

        // filter
        final SequenceNavigator navigator = (SequenceNavigator) sequenceNav.getModel();
        navigator.setFilter(buildFilter());

        // width listener
        if (component instanceof JTable) {
            final JTable table = ((JTable) component);
            table.getColumnModel().addColumnModelListener(new ColumnListener(this, navigator));
        }
    }

    private void createStructureNav() {
        // Mirrors the structure setup in init: listeners, adapters, transfer handler, then the
        // initial structure filter.
        structureNav = new TreeNavigator(new StructureTreeModel(session, hostFocusManager));
        structureNav.addNavigatorListener(new NavigatorSelectionListener(this));
        structureNav.addNavigatorListener(new SwitchNavigatorListener(this));
        structureNav.getComponent().addMouseListener(popupMouseAdapter);
        structureNav.getComponent().addKeyListener(keyAdapter);
        structureNav.getComponent().setTransferHandler(new NavigatorTransferHandler(structureNav.getComponent().getTransferHandler(), session));

        final StructureTreeModel model = (StructureTreeModel) structureNav.getModel();
        model.setFilter(createStructureFilter());
    }

    /**
     * Updates the split orientation from the layout setting
     * of the selected navigator tab.
     */
    final void updateOrientation() {
        // Index 0 uses the structure layout, 1 the sequence layout, and no selection (-1) falls
        // back to 0. Layout 0 gives a horizontal split with its own saved divider; for example,
        // sequence layout 1 gives a vertical split with the divider read from
        // DIVIDER_VERTICAL_KEY, default 200. Because updateSequenceNav is also called here, a
        // layout change both re-orients the split and rebuilds the sequence view. The orientation
        // field changes before the property change is fired, so listeners that call getOrientation
        // see the new value.
        final UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        final int oldOrientation = orientation;
        final int layout;

        switch (navTabs.getSelectedIndex()) {
            case 0:
                layout = ui.getSessionNavStructureLayout();
                break;
            case 1:
                layout = ui.getSessionNavSequenceLayout();
                break;
            default:
                layout = 0;
                break;
        }

        splitPane.setOrientation(layout == 0 ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            splitPane.setDividerLocation(ui.getIntProperty(DIVIDER_HORIZONTAL_KEY, 300));
        } else {
            splitPane.setDividerLocation(ui.getIntProperty(DIVIDER_VERTICAL_KEY, 200));
        }

        updateSequenceNav();

        orientation = layout;
        firePropertyChange("orientation", oldOrientation, layout);
    }

    /**
     * Reads the same configuration as init and builds the sequence tab: the scroll-wrapped
     * navigator above a control bar with the keyword field, focus checkbox, settings button and
     * help text. sequenceNav must already exist.
     */
    private JPanel createSequencePanel(UserInterfaceConfiguration ui) {
        // configuration
        autoScrollSequence = ui.isAutoScroll();
        sequenceFilterRegex = ui.getBooleanProperty(FILTER_REGEX_KEY, false);
        ((SequenceNavigator) sequenceNav.getModel()).setMaxTransactions(
                ui.getIntProperty(MAX_TRANSACTIONS_KEY, 0));

        // Set before FocusCheckListener is attached below, so restoring the saved state does not
        // trigger it.
        sequenceFocusFilter.setSelected(ui.isSequenceFocused());
        ui.addPropertyChangeListener(new ConfigChangeListener(ui, this));

        // sequence panel
        final JPanel sequencePanel = new JPanel();
        sequencePanel.setLayout(new BorderLayout());

        sequenceNavPanel = new JScrollPane(sequenceNav.getComponent());
        UIUtils.applyStyle(sequenceNavPanel);

        sequencePanel.add(sequenceNavPanel, BorderLayout.CENTER);

        // The control panel
        final JPanel panel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        ComponentUtils.addAppearanceListener(panel, event -> {
            if (ComponentUtils.isDarkMode(panel)) {
                panel.setBackground(new Color(49, 49, 51));
                panel.setOpaque(true);
            } else {
                panel.setBackground(null);
                panel.setOpaque(false);
            }
        });

        // the keyword panel
        sequenceKeywordFilter.getDocument().addDocumentListener(new SequenceKeywordListener(this));

        // the focus checkbox
        sequenceFocusFilter.addItemListener(new FocusCheckListener(this, ui));
        hostFocusManager.addHostFocusListener(new HostFocusListener(this));

        panel.add(new JLabel("过滤:"));
        panel.add(sequenceKeywordFilter, "push, grow");

        panel.add(sequenceFocusFilter);

        final JButton settings = new JButton("设置");
        settings.addActionListener(new SequenceSettingsAction(this));
        panel.add(settings, "wmin button, wrap");

        // help label
        sequenceHelp.setForeground(Color.red);
        sequenceHelp.setVisible(false);
        panel.add(sequenceHelp, "push, grow");
        sequencePanel.add(panel, BorderLayout.SOUTH);

        return sequencePanel;
    }

    private JPanel createStructurePanel() {
        // structure
        final JPanel structurePanel = new JPanel();
        structurePanel.setLayout(new BorderLayout());

        final JScrollPane scrollPane = new JScrollPane(structureNav.getComponent());
        UIUtils.applyStyle(scrollPane);
        structurePanel.add(scrollPane, BorderLayout.CENTER);

        // the keyword panel
        structureFilter.getDocument().addDocumentListener(new StructureFilterDocumentListener(this));

        final JPanel filterPanel = new JPanel(new MigLayout("ins 5 6 -3 6, nogrid, hidemode 3"));
        ComponentUtils.addAppearanceListener(filterPanel, event -> {
            if (ComponentUtils.isDarkMode(filterPanel)) {
                filterPanel.setBackground(new Color(49, 49, 51));
                filterPanel.setOpaque(true);
            } else {
                filterPanel.setBackground(null);
                filterPanel.setOpaque(false);
            }
        });

        filterPanel.add(new JLabel("过滤:"));
        filterPanel.add(structureFilter, "push, grow, wrap");

        // help label
        structureHelp.setForeground(Color.red);
        structureHelp.setVisible(false);
        filterPanel.add(structureHelp, "push, grow");

        structurePanel.add(filterPanel, BorderLayout.SOUTH);

        return structurePanel;
    }


    /**
     * Goes through the debouncer rather than rebuilding immediately, so a burst of triggers can be
     * handled by a single rebuild.
     */
    private void runSequenceFilter() {
        sequenceFilterDebouncer.trigger();
    }

    private void runStructureFilter() {
        structureFilterDebouncer.trigger();
    }

    /**
     * No focus filter and no keyword gives null, meaning no filtering; exactly one gives that
     * filter alone. Both, for example the focus box checked and the text "api", are wrapped in a
     * CombinedFilter.
     */
    final ModelFilter buildFilter() {
        final ModelFilter focusFilter = createFocusFilter();
        final ModelFilter keywordFilter = createKeywordFilter();

        // return the filter
        if (focusFilter == null) {
            return keywordFilter;
        } else if (keywordFilter == null) {
            return focusFilter;
        } else {
            return new CombinedFilter(this, focusFilter, keywordFilter);
        }
    }

    private ModelFilter createFocusFilter() {
        // The focus filter asks hostFocusManager, so it follows the current focused hosts rather
        // than a snapshot of them.
        if (sequenceFocusFilter.isSelected()) {
            return new FocusFilter(hostFocusManager);
        } else {
            return null;
        }
    }

    private ModelFilter createKeywordFilter() {
        final String keyword = sequenceKeywordFilter.getText();
        // Empty text means no keyword filter. With the regex option on, a RegexFilter is built,
        // otherwise a KeywordFilter.
        if (keyword.length() > 0) {
            if (sequenceFilterRegex) {
                return new RegexFilter(sequenceNav, keyword);
            } else {
                return new KeywordFilter(sequenceNav, keyword);
            }
        } else {
            return null;
        }
    }

    private ModelFilter createStructureFilter() {
        // Uses the same regex flag as the sequence filter; empty text gives null, which clears the
        // structure filter.
        final String keyword = structureFilter.getText();
        if (keyword.length() > 0) {
            if (sequenceFilterRegex) {
                return new StructureRegexFilter(this, keyword);
            } else {
                return new StructureKeywordFilter(this, keyword);
            }
        } else {
            return null;
        }
    }


    public void clear() {
        // Empties the session model first, then drops the selection and the view panel that showed
        // its nodes.
        session.clear();

        clearViewer();
    }

    protected void clearViewer() {
        // The "RecordingLimitListener.DontExpire" marker is removed from every selected node
        // before the selection is forgotten. The view component is taken out of rightPanel before
        // the panel is disposed.
        if (selectedNodes != null) {
            for (ModelNode selectedNode : selectedNodes) {
                selectedNode.removeProperty("RecordingLimitListener.DontExpire");
            }
        }

        selectedNodes = null;

        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();

        if (currentViewPanel != null) {
            currentViewPanel.dispose();
            currentViewPanel = null;
        }
    }

    public ViewPanel getCurrentViewPanel() {
        return currentViewPanel;
    }

    public void setCurrentViewPanel(ViewPanel panel) {
        // Passing the panel already shown does nothing. If the current panel refuses to close,
        // ViewChangeFailedException is thrown before any state changes, so the old view remains.
        // The panel must not be null, because its component is added to rightPanel.
        if (currentViewPanel != panel) {
            if (currentViewPanel != null) {
                if (!currentViewPanel.canClose()) {
                    throw new ViewChangeFailedException();
                }
            }

            ViewPanel replaced = currentViewPanel;
            currentViewPanel = panel;
            // Runs after the field changes, so the rebuilt view menu shows the actions of the new
            // panel.
            updateViewMenu();

            rightPanel.removeAll();
            rightPanel.add(panel.getComponent(), BorderLayout.CENTER);
            rightPanel.validate();
            rightPanel.repaint();
            // As in clearViewer, the replaced panel is disposed once it is out of rightPanel.
            if (replaced != null) {
                replaced.dispose();
            }
        }
    }


    @Override
    protected void saveToFile(File file) throws IOException {
        // The session is written with the serialized exporter whatever extension the chosen file
        // has; approveFile has already added ".chls" to a name without one.
        new SerializedSessionExporter().export(session, file);
    }


    /**
     * Accessor for the session loaded into the frame.
     *
     * @return Session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Select a model node in the active navigator.
     *
     * @param node node to select
     * @return success
     */
    @Override
    public boolean select(ModelNode node) {
        // Acts only on the selected tab; the result is whatever that navigator's selectNode
        // reports.
        final NavigatorContext<ModelNode> navigatorContext = activeNavigator();
        return navigatorContext.selectNode(node);
    }


    /**
     * Sets the selected ModelNode in the active navigator.
     *
     * @param nodes nodes to select
     * @return true if the selection was set
     */
    public boolean select(ModelNode[] nodes) {
        // Also acts only on the selected tab and returns what that navigator's selectNodes
        // reports.
        return activeNavigator().selectNodes(nodes);
    }

    /**
     * Selects the node in a ModelNodeHit in the active navigator.
     *
     * @param hit the hit
     */
    @Override
    public void select(ModelNodeHit hit) {
        // Only the hit's node is used; it is selected in the active navigator like any other node.
        select(hit.getNode());
    }


    public NavigatorContext<ModelNode> activeNavigator() {
        // Index 0 is the structure tree; any other index, including -1, yields the sequence
        // navigator.
        if (navTabs.getSelectedIndex() == 0) {
            return structureNav;
        } else {
            return sequenceNav;
        }
    }

    void toggleNavTab() {
        // Flips between index 0 and 1; from -1 it selects index 1.
        if (navTabs.getSelectedIndex() == 0) {
            navTabs.setSelectedIndex(1);
        } else {
            navTabs.setSelectedIndex(0);
        }
    }

    public ModelNode getSelectedModelNode() {
        ModelNode[] selection;
        // Returns the first node of the active navigator's selection, or null when it reports no
        // selection.
        if ((selection = activeNavigator().getSelection()) != null) {
            return selection[0];
        }

        return null;
    }

    /**
     * View the first selected node.
     *
     * @param node the node to view
     */
    protected abstract void viewModelNode(ModelNode node);

    /**
     * View the selected nodes.
     *
     * @param nodes the nodes to view
     */
    protected abstract void viewModelNodes(ModelNode[] nodes);


    /**
     * Each ModelNodeGroup is replaced in place by the nodes it contains before a menu is chosen.
     * Zero nodes return true with no menu; one Transaction, Host or Path gets its own menu; one
     * node of any other type returns false; several nodes share a MultipleNodePopupMenu.
     */
    protected boolean showPopup(ModelNode[] nodes, NavigatorContext<ModelNode> navigatorContext, MouseEvent event) {
        // expand ModelNodeGroups
        for (int i = 0; i < nodes.length; i++) {
            ModelNode node = nodes[i];
            if (node instanceof ModelNodeGroup) {
                final ModelNodeGroup nodeGroup = (ModelNodeGroup) node;
                final List contained = nodeGroup.getContained();

                // Example: nodes [A, G, B] with G holding [x, y, z] gives a new array of 3 + 3 - 1
                // = 5 slots, filled as A, x, y, z, B.
                ModelNode[] tmpNodes = new ModelNode[nodes.length + contained.size() - 1];
                System.arraycopy(nodes, 0, tmpNodes, 0, i);

                int pos = i;
                Iterator iterator = contained.iterator();
                while (iterator.hasNext()) {
                    ModelNode sequenceNode = (ModelNode) iterator.next();
                    tmpNodes[pos++] = sequenceNode;
                }

                System.arraycopy(nodes, i + 1, tmpNodes, pos, nodes.length - (i + 1));

                // In that example i goes from 1 to 3, and the loop's increment then moves to B, so
                // contained nodes are not examined again. An empty group gives -1, so the same
                // index is checked again, now holding the node that followed the group.
                i += (contained.size() - 1);

                nodes = tmpNodes;
            }
        }

        // True here covers, for example, a selection made up of a single empty group: the event
        // counts as handled although no menu appears.
        if (nodes.length == 0) {
            return true;
        } else if (nodes.length == 1) {
            ModelNode node = nodes[0];
            if (node instanceof Transaction) {
                final TransactionPopupMenu menu = new TransactionPopupMenu((Transaction) node, navigatorContext, hostFocusManager, findDialog);
                menu.show(event);
            } else if (node instanceof Host) {
                final HostPopupMenu menu = new HostPopupMenu((Host) node, navigatorContext, hostFocusManager, findDialog);
                menu.show(event);
            } else if (node instanceof Path) {
                final PathPopupMenu menu = new PathPopupMenu((Path) node, navigatorContext, hostFocusManager, findDialog);
                menu.show(event);
            } else {
                return false;
            }
        } else {
            final MultipleNodePopupMenu menu = new MultipleNodePopupMenu(nodes, navigatorContext, hostFocusManager, findDialog);
            menu.show(event);
        }

        return true;
    }

    /**
     * Returns a list of the hosts in the session that are *not* focused.
     * @return the List of unfocused hosts
     */
    private List<ModelNode> getUnfocusedHosts() {
        // Looks only at the session's direct children, keeping Host nodes that hostFocusManager
        // reports as not focused, in child order.
        List<ModelNode> unfocused = new ArrayList<>();

        for (ModelNode node : session.getChildren()) {
            if (node instanceof Host) {
                final Host host = (Host) node;
                if (!hostFocusManager.isFocused(host)) {
                    unfocused.add(host);
                }
            }
        }

        return unfocused;
    }

    public int getOrientation() {
        // Returns the last layout value applied by updateOrientation: 0 for a horizontal split,
        // any other value for a vertical one.
        return orientation;
    }

}
