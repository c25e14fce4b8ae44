/*
 * Builds a two-tab dialog that exports chosen configuration sections to an XML file or imports
 * chosen sections from one. Each tab owns its own MultiSelectListPanel. Export offers every option
 * up front, and its action builds an export from the ticked ones and writes it to the file the
 * user picks. Import takes two steps that share the pendingImport field: the choose-file action
 * reads a file into it and offers only the sections it holds, then the import action applies the
 * ticked ones, puts them into effect, saves and closes.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.DismissDialogAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ImportExportDialog extends PackAwareJDialog {
    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.xk72.charles.gui.settings.ImportExportDialog");
    /**
     * Shared with the nested actions, which reach the configuration, the proxy manager and error
     * reporting through it.
     */
    final CharlesContext ctx;
    private final JTabbedPane tabPane = new JTabbedPane();
    /**
     * Set by ChooseImportFileAction and read by ImportSelectedAction; null until a file is read,
     * and reset to null when a read fails.
     */
    ConfigurationImportExport$CharlesExport pendingImport;

    public ImportExportDialog(Dialog owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        buildLayout();
        // Centering comes after buildLayout, because its pack() fixes the size that positioning
        // depends on.
        setLocationRelativeTo(getOwner());
    }

    public ImportExportDialog(Frame owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        buildLayout();
        setLocationRelativeTo(getOwner());
    }

    private void buildLayout() {
        getContentPane().setLayout(FormUtils.createDialogLayout());
        UIUtils.applyStyle(tabPane);
        tabPane.add("导入", buildImportPanel());
        tabPane.add("导出", buildExportPanel());
        getContentPane().add(tabPane, "push, grow");

        // close
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        // The Escape key is bound on the root pane for the ancestor-of-focus condition, so this
        // action dismisses the dialog wherever focus sits inside it.
        getRootPane().getActionMap().put("escape", new DismissDialogAction(this));
        getRootPane().setFocusable(true);
        setResizable(true);
        pack();
    }

    private JPanel buildExportPanel() {
        final JPanel panel = new JPanel(FormUtils.createFormLayout());
        final ImportExportDialog$MultiSelectListPanel options = new ImportExportDialog$MultiSelectListPanel("导出");
        panel.add(options, "push");
        List<ConfigurationImportExport$Option<?>> list = new ArrayList<ConfigurationImportExport$Option<?>>();
        // Every option is offered for export, so setOptions enables and ticks all checkboxes at
        // the start.
        for (ConfigurationImportExport$Option<?> o : ConfigurationImportExport.getInstance().getOptions()) list.add(o);
        options.setOptions(list);
        JButton b = new JButton("导出");
        b.addActionListener(new ExportSelectedAction(this, options));
        panel.add(b, "tag apply");

        JPanel mainPanel = new JPanel(new MigLayout("wrap, fill"));
        mainPanel.add(panel, "push, grow");
        return mainPanel;
    }

    private JPanel buildImportPanel() {
        final JPanel panel = new JPanel(FormUtils.createFormLayout());
        final ImportExportDialog$MultiSelectListPanel options = new ImportExportDialog$MultiSelectListPanel("导入");
        // import btn
        final JButton importBtn = new JButton("导入");
        importBtn.addActionListener(new ImportSelectedAction(this, options));
        // Stays disabled until ChooseImportFileAction has read a file into pendingImport.
        importBtn.setEnabled(false);
        JButton selectBtn = new JButton("选择文件");
        selectBtn.addActionListener(new ChooseImportFileAction(this, options, importBtn));
        panel.add(selectBtn, "tag apply");
        panel.add(options, "push");
        panel.add(importBtn, "tag apply");
        JPanel mainPanel = new JPanel(new MigLayout("wrap, fill"));
        mainPanel.add(panel, "push, grow");
        return mainPanel;
    }

    JFileChooser createFileChooser() {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        ExtensionFileFilter extFileFilter = new ExtensionFileFilter();
        // The filter's label is built from the dialog title, so it follows whatever title the
        // caller passed.
        extFileFilter.addExtension("xml");
        extFileFilter.setDescription(getTitle() + " XML 文件");
        chooser.addChoosableFileFilter(extFileFilter);
        return chooser;
    }

    /**
     * Persists the configuration. A RuntimeException is logged and shown to the user, and the
     * false result tells the caller to keep the dialog open.
     */
    protected boolean save() {
        try {
            this.ctx.saveConfig();
            return true;
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, e.toString(), e);
            ExtendedJOptionPane.showException(this, e,
                    "Charles设置",
                    JOptionPane.ERROR_MESSAGE
            );
            return false;
        }
    }

    private void close() {
        dispose();
    }

    private static class ExportSelectedAction extends AbstractAction
    {
        final ImportExportDialog$MultiSelectListPanel listPanel;
        final ImportExportDialog dialog;

        ExportSelectedAction(ImportExportDialog owner, ImportExportDialog$MultiSelectListPanel panel)
        {
            super();
            dialog = owner;
            listPanel = panel;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The export is built from the ticked options before the save chooser opens;
            // cancelling simply discards it.
            ConfigurationImportExport$CharlesExport export = createExport();

            JFileChooser chooser = dialog.createFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setSelectedFile(new File(getDefaultFileName() + ".xml"));
            int result = chooser.showSaveDialog(dialog);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();
                // Appends the extension when it is missing, so a chosen name of rewrite is written
                // as rewrite.xml in the same folder.
                if (!file.getName().endsWith(".xml")) file = new File(file.getParentFile(), file.getName() + ".xml");
                boolean saved = ConfigurationImportExport.writeExport(export, file);
                // The dialog closes only when writeExport reports success; otherwise it stays
                // open.
                if (saved) dialog.dispose(); 
            }
        }

        /**
         * Uses the display name of the single ticked option, so exporting one option suggests its
         * name; with zero or several ticked, a generic settings name is used.
         */
        private String getDefaultFileName() {
            List selectedOptions = listPanel.getSelectedOptions();
            if (selectedOptions.size() == 1) {
                return ((ConfigurationImportExport$Option)selectedOptions.iterator().next()).getDisplayName();
            }
            return "Charles设置";
        }

        private ConfigurationImportExport$CharlesExport createExport()
        {
            List selectedOptions = listPanel.getSelectedOptions();
            ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
            // populateExport fills the new export from the live configuration, limited to the
            // selected options.
            ConfigurationImportExport.populateExport(dialog.ctx.getConfiguration(), export, selectedOptions);
            return export;
        }
    }

    /**
     * Import: copies the chosen sections of the file into the configuration, puts them into effect on
     * the running proxy and saves the preferences.
     */
    private static final class ImportSelectedAction extends AbstractAction {
        private final ImportExportDialog dialog;
        private final ImportExportDialog$MultiSelectListPanel options;

        ImportSelectedAction(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel options) {
            this.dialog = dialog;
            this.options = options;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<ConfigurationImportExport$Option<?>> selected = options.getSelectedOptions();
            // A click without a loaded file, or with nothing ticked, does nothing.
            if (dialog.pendingImport == null || selected.isEmpty()) {
                return;
            }
            ConfigurationImportExport.importConfiguration(dialog.pendingImport, dialog.ctx.getConfiguration(), selected);
            dialog.ctx.getProxyManager().applyChanges();
            // Closing depends on save(), so a failed save leaves the dialog open with the error
            // shown.
            if (dialog.save()) {
                dialog.dispose();
            }
        }
    }

    /** Choose File: reads an export and offers the sections it holds for import. */
    private static final class ChooseImportFileAction extends AbstractAction {
        private final ImportExportDialog dialog;
        private final ImportExportDialog$MultiSelectListPanel options;
        private final JButton importButton;

        ChooseImportFileAction(ImportExportDialog dialog, ImportExportDialog$MultiSelectListPanel options, JButton importButton) {
            this.dialog = dialog;
            this.options = options;
            this.importButton = importButton;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = dialog.createFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Cancelling the chooser leaves any earlier file and checkbox state as it was.
            if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            try {
                dialog.pendingImport = ConfigurationImportExport.getInstance().readExport(chooser.getSelectedFile());
            } catch (FileNotFoundException ex) {
                // Clearing it here means a failed read cannot leave an earlier file's export
                // behind for the import button.
                dialog.pendingImport = null;
                dialog.ctx.error("无法导入设置", ex.getMessage());
            }
            // Only sections present in the file are enabled. The empty list used on failure
            // disables the whole option panel.
            options.setOptions(dialog.pendingImport != null
                    ? ConfigurationImportExport.getInstance().sectionsIn(dialog.pendingImport) : java.util.List.of());
            // The button's state follows whether a file is loaded, which matches the null check in
            // ImportSelectedAction.
            importButton.setEnabled(dialog.pendingImport != null);
        }
    }
}
