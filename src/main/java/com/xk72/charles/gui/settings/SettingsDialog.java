/*
 * Hosts one or more SettingsPanel instances in a dialog, either alone or as tabs, with Cancel, an
 * optional Apply, OK and, where the panels call for them, Help and Import/Export buttons. Showing
 * the dialog runs each panel's init before packing. Saving runs every panel's preSave, then every
 * save, then may persist the global configuration, notify change listeners and record STATE_SAVED.
 * The close keystrokes dispose the dialog and record STATE_CLOSED. showAndWait lets a caller block
 * on stateMutex until one of those states is reached, and the import action feeds a configuration
 * read from XML into the current panel.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.ParsedProtobufMessage;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.macos.MacOSProvider;
import com.xk72.util.XmlSerializer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SettingsDialog extends PackAwareJDialog {
    private static final Logger logger = Logger.getLogger(SettingsDialog.class.getCanonicalName());

    /**
     * Kept in tab order; getCurrentPanel indexes this array with the selected tab index, so tabs
     * must be added in the same order as the array.
     */
    private final SettingsPanel[] panels;

    /**
     * When true, a successful save also writes the application configuration through
     * CharlesContext.
     */
    private boolean saveConfig = true;
    /**
     * Read by buildLayout when the buttons are created, to decide whether an Apply button exists.
     */
    private boolean showApply = false;

    /**
     * Created only when there is more than one panel. A null value is how getCurrentPanel, the
     * help wiring and the import/export wiring recognise the single-panel layout.
     */
    private JTabbedPane tabPane;

    /**
     * Created on the first addChangeListener; fireChangeEvent and removeChangeListener tolerate it
     * being null.
     */
    private EventListenerList listeners;

    /**
     * Codes returned by getState and showAndWait: 1 while waiting for the user, 2 after a
     * successful save, 3 after close.
     */
    private static int STATE_PENDING = 1;
    private static int STATE_SAVED = 2;
    private static int STATE_CLOSED = 3;

    /**
     * Holds 0 until showAndWait sets STATE_PENDING, and is changed only through setState.
     */
    private int state;
    /**
     * Monitor for state changes and for the wait/notify handshake between showAndWait and
     * setState.
     */
    private final Object stateMutex = new Object();

    private String okLabel = "确定";
    private String cancelLabel = "取消";

    /**
     * The single-panel constructors wrap the panel in a one-element array; those without a title
     * use the panel's own title.
     */
    public SettingsDialog(Frame parent, SettingsPanel panel) {
        this(parent, panel.getTitle(), new SettingsPanel[] { panel });
    }

    public SettingsDialog(Frame parent, String title, SettingsPanel panel) {
        this(parent, title, new SettingsPanel[] { panel });
    }

    public SettingsDialog(Dialog parent, SettingsPanel panel) {
        this(parent, panel.getTitle(), new SettingsPanel[] { panel });
    }

    public SettingsDialog(Dialog parent, String title, SettingsPanel panel) {
        this(parent, title, new SettingsPanel[] { panel });
    }

    /**
     * Every constructor ends here or in the Frame twin below. buildLayout throws
     * IllegalArgumentException for a null or empty array.
     */
    public SettingsDialog(Dialog parent, String title, SettingsPanel[] panels) {
        super(parent, title);
        this.panels = panels;
        setFocusTraversalPolicy(new MyFocusTraversalPolicy());
        buildLayout();
    }

    public SettingsDialog(Frame parent, String title, SettingsPanel[] panels) {
        super(parent, title);
        this.panels = panels;
        setFocusTraversalPolicy(new MyFocusTraversalPolicy());
        buildLayout();
    }

    @Override
    public void setVisible(boolean b) {
        // Only the hidden-to-visible transition re-runs each panel's init and re-packs and centres
        // the dialog, so calling setVisible(true) on an open dialog does not reset the panels.
        if (b && !super.isVisible()) {
            for (SettingsPanel panel : panels) {
                panel.init();
            }

            pack();
            setLocationRelativeTo(getOwner());
        }

        super.setVisible(b);
    }

    @Override
    protected void packed() {
        setLocationRelativeTo(getOwner());
    }

    public String getOkLabel() {
        return okLabel;
    }

    public void setOkLabel(String okLabel) {
        this.okLabel = okLabel;
    }

    public String getCancelLabel() {
        return cancelLabel;
    }

    public void setCancelLabel(String cancelLabel) {
        this.cancelLabel = cancelLabel;
    }

    /**
     * Marks the dialog pending, shows it, then blocks on stateMutex until save or close moves the
     * state on. It returns 2 for saved or 3 for closed. An interrupt ends the wait early and
     * returns the current state, which may still be 1.
     */
    public int showAndWait() {
        setState(STATE_PENDING);
        setVisible(true);
        synchronized (stateMutex) {
            // The loop re-checks the state after each wake-up, so a notify that leaves the state
            // pending keeps the caller waiting.
            while (getState() == STATE_PENDING) {
                try {
                    stateMutex.wait();
                } catch (InterruptedException ex) {
                    break;
                }
            }

            return getState();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Only a real change notifies, so setting the same value twice wakes no waiter.
     */
    private void setState(int state) {
        synchronized (stateMutex) {
            if (this.state != state) {
                this.state = state;
                stateMutex.notifyAll();
            }
        }
    }

    /**
     * Synchronized on the dialog, separately from stateMutex, so that lazy creation of the list
     * happens only once.
     */
    public synchronized void addChangeListener(ChangeListener l) {
        if (listeners == null) {
            listeners = new EventListenerList();
        }

        listeners.add(ChangeListener.class, l);
    }

    public synchronized void removeChangeListener(ChangeListener l) {
        if (listeners != null) {
            listeners.remove(ChangeListener.class, l);
        }
    }

    /**
     * Runs the same init-then-pack as setVisible, without centring.
     */
    private void initPanels() {
        for (SettingsPanel panel : panels) {
            panel.init();
        }

        pack();
    }

    private void buildLayout() {
        getContentPane().setLayout(FormUtils.createDialogLayout());

        // The content pane already has its layout when this check throws.
        if (panels == null || panels.length == 0) {
            throw new IllegalArgumentException("SettingsDialog must have at least one panel");
        }

        // With one panel there are no tabs and tabPane stays null.
        if (panels.length == 1) {
            JPanel contentPanel = new JPanel(new MigLayout("wrap, fill, ins 0"));
            UIUtils.applyStyle(contentPanel);
            contentPanel.add(panels[0], "push, grow");
            getContentPane().add(contentPanel, "push, grow");
        } else {
            // One tab per panel, titled with the panel's title, added in array order so that tab
            // index equals panel index.
            tabPane = new JTabbedPane();
            UIUtils.applyStyle(tabPane);
            for (SettingsPanel panel : panels) {
                JPanel tabContent = new JPanel(new MigLayout("wrap, fill"));
                tabContent.add(panel, "push, grow");
                tabPane.add(panel.getTitle(), tabContent);
            }

            getContentPane().add(tabPane, "push, grow");
        }

        JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        UIUtils.applyStyle(buttonPanel);

        // Cancel button
        JButton cancelButton = new JButton(cancelLabel);
        cancelButton.setRequestFocusEnabled(true);
        cancelButton.addActionListener(new CancelAction(this));

        // MigLayout button tags (cancel, apply, ok, help) let the layout place the buttons in the
        // platform's usual order rather than in the order they are added.
        buttonPanel.add(cancelButton, "tag cancel,split");

        // Apply button
        if (showApply) {
            JButton apply = new JButton("应用");
            apply.setRequestFocusEnabled(true);
            apply.addActionListener(new ApplyAction(this));

            buttonPanel.add(apply, "tag apply");
        }

        JButton okButton = new JButton(okLabel);
        okButton.setRequestFocusEnabled(true);
        // Makes Enter in the dialog trigger OK.
        getRootPane().setDefaultButton(okButton);

        okButton.addActionListener(new OkAction(this));

        buttonPanel.add(okButton, "tag ok");

        // help button
        boolean help = false;
        // A Help button is added if any panel has non-empty help text.
        for (SettingsPanel panel : panels) {
            if (panel.getHelp() != null && panel.getHelp().length() > 0) {
                help = true;
            }
        }

        // check for "help" button
        if (help) {
            addHelpButton(buttonPanel);
        }

        // check for import/export panel
        boolean importExport = false;
        // The Import/Export buttons are built if at least one panel implements ImportExportPanel;
        // their visibility then follows the current panel.
        for (SettingsPanel panel : panels) {
            if (panel instanceof ImportExportPanel<?>) {
                importExport = true;
            }
        }

        if (importExport) {
            // With hidemode 2 the hidden import/export panel takes no size in the button row.
            buttonPanel.add(createImportExportPanel(), "hidemode 2");
        }

        getContentPane().add(buttonPanel, "gaptop u");

        // add close via key strokes
        if (MacOSProvider.isMacOSAvailable()) {
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
        }

        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "close");

        // Both keystrokes go through close(), so keyboard dismissal records STATE_CLOSED and
        // releases any showAndWait caller.
        getRootPane().getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        getRootPane().setFocusable(true);

        setResizable(true);
    }

    private void addHelpButton(JPanel buttonPanel) {
        JButton helpButton = new JButton("帮助");

        // Look-and-feel hints to render this as a help button
        helpButton.putClientProperty("Quaqua.Button.style", "help");
        helpButton.putClientProperty("JButton.buttonType", "help");

        buttonPanel.add(helpButton, "tag help");

        helpButton.addActionListener(new HelpActionListener(this));

        // With one panel, the button's enabled state is fixed here. With tabs, a listener on tab
        // changes takes over.
        if (panels.length == 1) {
            helpButton.setEnabled(panels[0].getHelp() != null);
        } else {
            tabPane.addChangeListener(new HelpStateListener(this, helpButton));
        }
    }

    /**
     * Returns the panel behind the selected tab, or the only panel when there are no tabs.
     */
    final SettingsPanel getCurrentPanel() {
        if (tabPane != null) {
            return panels[tabPane.getSelectedIndex()];
        } else {
            return panels[0];
        }
    }

    /**
     * Builds the Import and Export buttons in a sub-panel. Its visibility is set now from the
     * current panel and, with tabs, updated by a listener on tab changes.
     */
    private JPanel createImportExportPanel() {
        JButton importButton = new JButton("导入");
        JButton exportButton = new JButton("导出");

        importButton.addActionListener(new ImportAction(this));
        exportButton.addActionListener(new ExportAction(this));

        JPanel panel = new EnableAwareJPanel(new MigLayout("fill,ins 0", "[center]"));

        panel.add(importButton, "split,wmin button");
        panel.add(exportButton, "wmin button");

        if (tabPane != null) {
            tabPane.addChangeListener(new ImportExportVisibilityListener(this, panel));
        }

        panel.setVisible(getCurrentPanel() instanceof ImportExportPanel<?>);

        return panel;
    }

    /**
     * File chooser that offers an XML filter named after the dialog title.
     */
    private JFileChooser createXmlFileChooser() {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xml");
        filter.setDescription(getTitle() + " XML 文件");
        chooser.addChoosableFileFilter(filter);
        return chooser;
    }

    /**
     * Any read failure is logged and turned into null, which ImportAction reports as a file of the
     * wrong type.
     */
    private static Object loadConfigFile(File file) {
        try {
            return XmlSerializer.read(file);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.toString(), ex);
            return null;
        }
    }

    /**
     * Reports success as a boolean. Failures are logged, not thrown.
     */
    static boolean writeConfigFile(Configuration config, File file) {
        try {
            XmlSerializer.write(file, config);
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.toString(), ex);
            return false;
        }
    }

    /**
     * Unchecked cast: the caller must pass a panel that implements ImportExportPanel, as
     * ImportAction checks before calling.
     */
    static void applyConfiguration(SettingsPanel panel, Configuration config) {
        ((ImportExportPanel<Configuration>) panel).setImportedConfiguration(config);
    }

    /**
     * Validates every panel before any panel saves, so a preSave that fails or throws leaves all
     * panels unsaved. In the save pass, the first save that returns false stops the rest, but
     * panels earlier in the array have already saved. On any failure the state stays pending and
     * the dialog stays open.
     */
    protected boolean save(boolean close) {
        try {
            // pre-save
            for (SettingsPanel panel : panels) {
                try {
                    if (!panel.preSave()) {
                        return false;
                    }
                } catch (SettingsException ex) {
                    String field = ex.getField();
                    // The message is prefixed with the failing field when the exception names one,
                    // and the panel's title is used in the error title.
                    ExtendedJOptionPane.showMessage(SettingsDialog.this, ((field != null ? field + ": " : "") + ex.getMessage()), panel.getTitle() + " Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // actual save
            for (SettingsPanel panel : panels) {
                if (!panel.save()) {
                    return false;
                }
            }

            // The global configuration is written only after all panels have saved successfully.
            if (saveConfig) {
                CharlesContext.getInstance().saveConfig();
            }

            // The dialog is disposed before listeners are told, so they see a disposed dialog;
            // the state then becomes STATE_SAVED.
            if (close) {
                dispose();
            }

            fireChangeEvent(new ChangeEvent(this));

            setState(STATE_SAVED);

            return true;
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, ex.toString(), ex);

            ExtendedJOptionPane.showException(SettingsDialog.this, ex, "Charles设置", JOptionPane.ERROR_MESSAGE);

            return false;
        }
    }

    private void fireChangeEvent(ChangeEvent ev) {
        if (listeners != null) {
            // getListeners returns a typed array of the registered ChangeListeners, which are
            // called in turn with the same event.
            Object[] listenerList = listeners.getListeners(ChangeListener.class);
            for (Object element : listenerList) {
                ((ChangeListener) element).stateChanged(ev);
            }
        }
    }

    /**
     * The dialog is disposed before the state changes, so a showAndWait caller resumes only after
     * the window is gone.
     */
    final void close() {
        dispose();
        setState(STATE_CLOSED);
    }

    public boolean isSaveConfig() {
        return saveConfig;
    }

    public void setSaveConfig(boolean saveConfig) {
        this.saveConfig = saveConfig;
    }

    public boolean isShowApply() {
        return showApply;
    }

    public void setShowApply(boolean showApply) {
        this.showApply = showApply;
    }

    /**
     * Loads an XML file into the current panel. The file may hold the panel's own configuration, a
     * whole CharlesConfiguration, or a CharlesExport; for the last two, the section is picked out
     * by the option registered under the panel's title.
     */
    static class ImportAction extends AbstractAction {
        final SettingsDialog dialog;

        ImportAction(SettingsDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            SettingsPanel panel = dialog.getCurrentPanel();

            // If the current tab does not support import, nothing happens.
            if (panel instanceof ImportExportPanel<?>) {
                final JFileChooser chooser = dialog.createXmlFileChooser();
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

                int result = chooser.showOpenDialog(dialog);
                if (result == JFileChooser.APPROVE_OPTION) {
                    Object node = loadConfigFile(chooser.getSelectedFile());

                    if (node instanceof CharlesConfiguration) {
                        CharlesConfiguration config = (CharlesConfiguration) node;

                        // The option is looked up by the panel's title, so the title must match
                        // the registered option name for extraction to work. If no option is
                        // found, the whole file object is checked as it is.
                        ConfigurationImportExport$Option<? extends Configuration> option = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
                        if (option != null) {
                            node = option.get(config);
                        }
                    } else if (node instanceof ConfigurationImportExport$CharlesExport) {
                        ConfigurationImportExport$CharlesExport export = (ConfigurationImportExport$CharlesExport) node;

                        ConfigurationImportExport$Option<? extends Configuration> option = ConfigurationImportExport.getInstance().getOption(panel.getTitle());
                        if (option != null) {
                            node = option.get(export);
                        }
                    }

                    // The expected class is the panel's type argument to ImportExportPanel, for
                    // example StartupConfiguration for StartupSettingsPanel.
                    // qualified: inside a Window the simple name Type is java.awt.Window.Type
                    java.lang.reflect.Type maybeType = ParsedProtobufMessage.resolveTypeArgument(panel.getClass(), ImportExportPanel.class, 0);
                    Class<?> expectedClass = ((maybeType instanceof Class<?>) ? (Class<?>) maybeType : null);
                    // A null node covers both a read failure and a file with no matching section.
                    // Either case is reported and nothing is applied.
                    if (node == null || !expectedClass.isInstance(node)) {
                        CharlesContext.getInstance().error("配置类型不正确", String.format("该文件 '%s' 不包含类型的配置 %s", chooser.getSelectedFile(), expectedClass.getSimpleName()));
                        return;
                    }

                    // Apply config
                    Configuration config = (Configuration) node;
                    applyConfiguration(panel, config);
                }
            }
        }
    }
}
