package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Settings dialog with an import tab and an export tab. Each tab offers the configuration options
 * as checkboxes. pendingImport is only declared here; the import listeners receive this dialog.
 */
public class ImportExportDialog extends PackAwareJDialog {
    private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.xk72.charles.gui.settings.ImportExportDialog");
    final CharlesContext ctx;
    private final JTabbedPane tabPane = new JTabbedPane();
    ConfigurationImportExport$CharlesExport pendingImport;

    /**
     * Both constructors finish the layout and pack before centring on the owner, so the position
     * is computed from the packed size.
     */
    public ImportExportDialog(Dialog owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        buildLayout();
        setLocationRelativeTo(getOwner());
    }

    public ImportExportDialog(Frame owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        buildLayout();
        setLocationRelativeTo(getOwner());
    }

    private void buildLayout() {
        // The tab titles are import and export, and import comes first.
        getContentPane().setLayout(FormUtils.createDialogLayout());
        UIUtils.applyStyle(tabPane);
        tabPane.add("导入", buildImportPanel());
        tabPane.add("导出", buildExportPanel());
        getContentPane().add(tabPane, "push, grow");

        // close
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        // Escape is bound on the root pane for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it reaches
        // the action from whichever child has focus.
        getRootPane().getActionMap().put("escape", new ImportExportDialog$1(this));
        // The root pane is made focusable so the key binding still has a target when no child
        // holds focus.
        getRootPane().setFocusable(true);
        setResizable(true);
        pack();
    }

    private JPanel buildExportPanel() {
        final JPanel panel = new JPanel(FormUtils.createFormLayout());
        final ImportExportDialog$MultiSelectListPanel options = new ImportExportDialog$MultiSelectListPanel("导出");
        panel.add(options, "push");
        List<ConfigurationImportExport$Option<?>> list = new ArrayList<ConfigurationImportExport$Option<?>>();
        // Every known option is offered for export, so setOptions enables and selects them all.
        for (ConfigurationImportExport$Option<?> o : ConfigurationImportExport.getInstance().getOptions()) list.add(o);
        options.setOptions(list);
        JButton b = new JButton("导出");
        b.addActionListener(new ImportExportDialog$2(this, options));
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
        importBtn.addActionListener(new ImportExportDialog$3(this, options));
        // Import stays disabled until a file has been chosen; the select listener receives this
        // button so it can turn it on.
        importBtn.setEnabled(false);
        JButton selectBtn = new JButton("选择文件");
        selectBtn.addActionListener(new ImportExportDialog$4(this, options, importBtn));
        panel.add(selectBtn, "tag apply");
        panel.add(options, "push");
        panel.add(importBtn, "tag apply");
        JPanel mainPanel = new JPanel(new MigLayout("wrap, fill"));
        mainPanel.add(panel, "push, grow");
        return mainPanel;
    }

    /**
     * Adds an .xml filter to the shared chooser. The description is built from the dialog title.
     */
    JFileChooser createFileChooser() {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        ExtensionFileFilter extFileFilter = new ExtensionFileFilter();
        extFileFilter.addExtension("xml");
        extFileFilter.setDescription(getTitle() + " XML 文件");
        chooser.addChoosableFileFilter(extFileFilter);
        return chooser;
    }

    /**
     * Returns false, instead of throwing, when saving the configuration fails. The error is logged
     * and shown to the user.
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
}
