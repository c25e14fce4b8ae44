/*
 * Lists the certificates held in the SSLCertificateStore through a CertificatesTableModel and lets
 * the user import PEM or P12 files as new rows or remove selected rows. Imports and removals act
 * directly on the table model; save writes nothing and returns true. Separate listener classes,
 * built with this panel and the table, handle mouse clicks and keep the remove button's enabled
 * state in step with selection and model changes. A ServerCertificatesRefresher is attached to the
 * table panel as a component listener.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ServerSSLCertificatesSettingsPanel extends SettingsPanel {

    /**
     * Package-private, so it can be reached by the helper classes that receive this panel.
     */
    final ImportCertificateHelper.CertificatesTableModel tableModel;

    public ServerSSLCertificatesSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.importedSSLCertificates.name"));

        setHelp(ctx.getBundle().getString("settings.importedSSLCertificates.help"));

        final SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
        tableModel = new ImportCertificateHelper.CertificatesTableModel(store);
        final JTable table = new JTable(tableModel) {
            @Override
            public String getToolTipText(MouseEvent e) {
                // The flag is static, shared by every table, and consumed on read. While it is
                // set, one call returns the default-certificate text and clears the flag;
                // otherwise the normal per-cell tooltip is used.
                if (CertificateArrayTableCellRenderer.starToolTip) {
                    CertificateArrayTableCellRenderer.starToolTip = false;
                    return "Default certificate. This certificate will be used for all servers " +
                            "for which a different certificate is not available.";
                }
                return super.getToolTipText(e);
            }
        };
        UIUtils.applyStyle(table);
        // Cells whose column class is Certificate[] are drawn by this renderer, which is the class
        // that owns the starToolTip flag.
        table.setDefaultRenderer(java.security.cert.Certificate[].class, new CertificateArrayTableCellRenderer());

        table.addMouseListener(new CertificateTableMouseListener(this, table));

        final JComponent tablePanel = buildTablePanel(table);
        add(ImportCertificateHelper.createStorePanel(store, tablePanel), "grow,push");
        tablePanel.addComponentListener(new ServerCertificatesRefresher(this));
    }


    private JComponent buildTablePanel(final JTable table) {
        TableUtils.configureTable(table);

        // The cast holds because the constructor always builds the table on a
        // CertificatesTableModel.
        final ImportCertificateHelper.CertificatesTableModel model = (ImportCertificateHelper.CertificatesTableModel) table.getModel();
        model.addTableModelListener(new CertificateTableModelListener(this, table));

        // Three rows: the blurb, the table at a minimum height of 100lp, and the button bar.
        final JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][100lp,fill][]"));

        panel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.importedSSLCertificates.blurb")));

        // The width is fixed from the table's preferred width at build time, so later column
        // changes do not resize the scroll pane.
        panel.add(new JScrollPane(table), "push,width " + table.getPreferredSize().width + "px");

        final JButton importPemButton = new JButton(new AbstractAction("导入 PEM") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Uses the two-argument importCertificate; a non-null result is appended as the
                // last row and then selected.
                final CertificateConfiguration certificate = ImportCertificateHelper.importCertificate('p', ServerSSLCertificatesSettingsPanel.this);
                if (certificate != null) {
                    model.insertRow(model.getRowCount(), certificate);
                    TableUtils.selectLastRow(table);
                }
            }
        });

        final JButton importP12Button = new JButton(new AbstractAction("导入 P12") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final CertificateConfiguration certificate = ImportCertificateHelper.importCertificate('P', ServerSSLCertificatesSettingsPanel.this);
                if (certificate != null) {
                    model.insertRow(model.getRowCount(), certificate);
                    TableUtils.selectLastRow(table);
                }
            }
        });

        final JButton removeButton = new JButton(new AbstractAction("移除") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final EditableRowModel rowModel = (EditableRowModel) table.getModel();
                final int[] rows = table.getSelectedRows();
                // remove from the bottom up so earlier indexes stay valid
                for (int i = rows.length - 1; i >= 0; i--) {
                    // Rows the model reports as not removable are skipped without notice; for
                    // example, with rows 1 and 3 selected and row 3 locked, only row 1 is removed.
                    if (rowModel.isRemovable(rows[i])) {
                        rowModel.removeRow(rows[i]);
                    }
                }
            }
        });

        // Starts disabled because nothing is selected; the two listeners below update it.
        removeButton.setEnabled(false);
        // Delete and Backspace map to the button's own Action, so the keys also do nothing while
        // that Action is disabled.
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
        table.getActionMap().put("delete", removeButton.getAction());
        table.getSelectionModel().addListSelectionListener(new TableSelectionListener(this, removeButton, table));
        table.getModel().addTableModelListener(new RemoveButtonStateListener(this, removeButton, table));

        final JPanel bottomPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
        // split keeps all three buttons in one centred cell; wmin button gives each the platform's
        // minimum button width.
        bottomPanel.add(importPemButton, "split,wmin button");
        bottomPanel.add(importP12Button, "wmin button");
        bottomPanel.add(removeButton, "wmin button");

        panel.add(bottomPanel);

        return panel;
    }

    /**
     * Returns true as soon as any selected row is removable; an empty selection returns false.
     */
    static <T> boolean hasRemovableSelection(final JTable table) {
        final EditableRowModel model = (EditableRowModel) table.getModel();
        for (final int row: table.getSelectedRows()) {
            if (model.isRemovable(row)) {
                return true;
            }
        }
        return false;
    }

    public void updateForm() {

    }

    @Override
    public boolean save() {
        return true;
    }
}
