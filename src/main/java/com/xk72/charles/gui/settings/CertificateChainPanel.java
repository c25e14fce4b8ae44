/*
 * Shows a chain of certificates as a tree table with a field column and a value column. Each
 * certificate becomes one top-level node under a hidden root. setCertificates clears that root,
 * builds a node for each certificate through ClientCertificate.buildCertificateNode with a shared
 * formatter, and hands the root back to the model. The constructor overrides the table's default
 * renderers and editors so non-tree cells are left-aligned and editing starts on one click, while
 * the tree column keeps its stock handling.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.lib.EncodingRatioCalculator;

import java.awt.GridLayout;
import java.security.cert.Certificate;
import java.util.EnumSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class CertificateChainPanel extends JPanel {
    /**
     * One formatter instance is passed to every node built in setCertificates.
     */
    private final EncodingRatioCalculator formatter = new EncodingFactory();

    /**
     * The root's name also becomes the panel's border title in the constructor.
     */
    private final DefaultTreeTableNode root = new DefaultTreeTableNode("Certificates");
    private final DefaultTreeTableModel model = new DefaultTreeTableModel(root);
    private final JTreeTable table;

    /**
     * Holds the array last given to setCertificates; the tree is built from it only at that
     * moment.
     */
    private Certificate[] certs;

    public CertificateChainPanel() {
        super(new GridLayout(1, 1));

        model.addColumn("字段");
        model.addColumn("值", String.class);
        table = new JTreeTable(model) {
            public TableCellRenderer getDefaultRenderer(Class clazz) {
                // The tree column keeps its own renderer so the hierarchy and expand handles still
                // draw.
                if (clazz == JTree.class) {
                    return super.getDefaultRenderer(clazz);
                }
                TableCellRenderer renderer = super.getDefaultRenderer(clazz);
                // Only a DefaultTableCellRenderer can be realigned; any other renderer is returned
                // unchanged.
                if (renderer instanceof DefaultTableCellRenderer) {
                    ((DefaultTableCellRenderer) renderer).setHorizontalAlignment(JLabel.LEFT);
                }

                return renderer;
            }

            public TableCellEditor getDefaultEditor(Class clazz) {
                if (clazz == JTree.class) {
                    return super.getDefaultEditor(clazz);
                }
                TableCellEditor editor = super.getDefaultEditor(clazz);
                if (editor instanceof DefaultCellEditor) {
                    DefaultCellEditor d = (DefaultCellEditor) editor;
                    // Editing begins on the first click instead of the default click count.
                    d.setClickCountToStart(1);
                    if (d.getComponent() instanceof JTextField) {
                        ((JTextField) d.getComponent()).setHorizontalAlignment(JTextField.LEFT);
                    }
                }
                return editor;
            }
        };
        add(prepareTable(table));

        UIUtils.setTitledBorder(this, root.getName());
    }

    protected JScrollPane prepareTable(JTreeTable table) {
        UIUtils.applyStyle(table);
        TableUtils.applyOptions(table, EnumSet.noneOf(TableUtils.TableOptions.class));

        TreePathUtils.configureTree(table.getTree(), true, TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With the root hidden and root handles shown, each certificate appears as an expandable
        // top-level row.
        table.getTree().setRootVisible(false);
        table.getTree().setShowsRootHandles(true);

        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setShowVerticalLines(false);
        table.addMouseListener(new TableMouseListener(1, 0));

        JScrollPane scrollPane = new JScrollPane(table);

        UIUtils.applyStyle(scrollPane);

        return scrollPane;
    }

    public Certificate[] getCertificates() {
        return this.certs;
    }

    public CertificateChainPanel setCertificates(Certificate[] certs) {
        this.certs = certs;

        // Old children are cleared first so repeated calls do not pile up chains; a null array
        // leaves an empty tree.
        root.removeAllChildren();
        if (certs != null) {
            for (Certificate certificate : certs) {
                root.add(ClientCertificate.buildCertificateNode(certificate, formatter));
            }
        }

        // Passing the root back to the model makes it take up the rebuilt children.
        model.setRoot(root);

        // Returns the panel so a caller can chain this onto construction.
        return this;
    }
}
