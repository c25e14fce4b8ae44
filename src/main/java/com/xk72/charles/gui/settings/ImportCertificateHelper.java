package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.PKCS12CertificateLoader;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

/**
 * Imports certificates with their private keys (PKCS#12 files or PEM text) into the secure
 * store, and builds the panel that asks for the store to be created or unlocked first.
 */
final class ImportCertificateHelper {
    private static final Logger LOG = Logger.getLogger(ImportCertificateHelper.class.getName());

    private ImportCertificateHelper() {
    }

    /** type 'p' imports PEM, 'P' PKCS#12; the result names the stored copy, or null. */
    static CertificateConfiguration importCertificate(char type, Component parent) {
        // Uses the SSL manager's store.
        return importCertificate(type, parent, CharlesContext.getInstance().getSSLManager().getCertificateStore());
    }

    static CertificateConfiguration importCertificate(char type, Component parent, SSLCertificateStore store) {
        // Any type other than 'p' goes to PKCS#12.
        ClientCertificate certificate = type == 'p' ? importPem(parent) : importP12(parent);
        if (certificate == null) {
            return null;
        }
        try {
            ClientCertificate stored = store.findCertificate(certificate);
            CertificateConfiguration configuration = new CertificateConfiguration();
            // The name is the common name of the store's copy, not of the imported certificate.
            configuration.setName(ClientCertificate.getCommonName(((X509Certificate) stored.getCertificate()).getSubjectX500Principal()));
            configuration.setStoreAlias(stored.getName());
            return configuration;
        } catch (Exception e) {
            // Any store failure is reported and nothing is returned.
            CharlesContext.getInstance().error("导入失败", e);
            return null;
        }
    }

    /** A certificate chain and private key pasted or loaded as PEM, or null if cancelled. */
    static ClientCertificate importPem(Component parent) {
        ImportCertificateHelper$ImportPemPanel panel = new ImportCertificateHelper$ImportPemPanel();
        // OK with incomplete input shows the problem and reopens the same panel, so typed text is
        // kept; cancel or close returns null.
        while (JOptionPane.showConfirmDialog(parent, panel, "导入 PEM", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            ClientCertificate certificate = panel.getCertificate();
            if (certificate != null) {
                return certificate;
            }
            JOptionPane.showMessageDialog(parent, panel.getProblem(), "导入 PEM", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /** A certificate with its key from a PKCS#12 file (the user picks one if it holds several), or null. */
    static ClientCertificate importP12(Component parent) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        // Both .p12 and .pfx are listed, and this filter starts selected.
        ExtensionFileFilter filter = new ExtensionFileFilter("p12", "PKCS#12 文件");
        filter.addExtension("pfx");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        PKCS12CertificateLoader loader = new PKCS12CertificateLoader() {
            @Override
            protected char[] requestPassword(String alias, File f, String reason, boolean previousWrong, boolean storedFailed, boolean secondTry, Dialog owner) {
                // Only previousWrong changes the prompt. Empty passwords are allowed and asked
                // once, unconfirmed.
                return askPassword(parent, previousWrong ? "密码错误, 请重新输入 " + f.getName() + " 的密码:" : "输入 " + f.getName() + " 的密码:", false, true);
            }
        };
        // Null when parent has no Dialog ancestor.
        Dialog owner = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, parent);
        Collection<ClientCertificate> loaded = loader.loadCertificates(file, file.getAbsolutePath(), "导入证书", false, owner);
        // Null and empty are both handled as nothing to import.
        if (loaded == null || loaded.isEmpty()) {
            return null;
        }
        List<ClientCertificate> certificates = new ArrayList<>(loaded);
        if (certificates.size() == 1) {
            return certificates.get(0);
        }
        String[] names = new String[certificates.size()];
        for (int i = 0; i < names.length; i++) {
            // Numbered, e.g. "2. name", so two certificates with the same common name still give
            // distinct labels for indexOf.
            names[i] = (i + 1) + ". " + ClientCertificate.getCommonName(((X509Certificate) certificates.get(i).getCertificate()).getSubjectX500Principal());
        }
        Object chosen = JOptionPane.showInputDialog(parent, "选择要导入的证书:", "导入 P12", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
        // The chosen label's index is the certificate's index; null means cancelled.
        return chosen == null ? null : certificates.get(Arrays.asList(names).indexOf(chosen));
    }

    /** The certificates in PEM text (other PEM objects are skipped). */
    static X509Certificate[] access$100(InputStream in) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        try (PEMParser parser = new PEMParser(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            for (Object o; (o = parser.readObject()) != null; ) {
                if (o instanceof X509CertificateHolder) {
                    certificates.add(converter.getCertificate((X509CertificateHolder) o));
                }
            }
        }
        return certificates.toArray(new X509Certificate[0]);
    }

    /** A password typed by the user (twice when confirming), or null if cancelled. */
    static char[] askPassword(Component parent, String message, boolean confirm, boolean allowEmpty) {
        // The second field is always built but shown and compared only when confirm is set.
        JPasswordField first = new JPasswordField(20), second = new JPasswordField(20);
        JPanel panel = new JPanel(new MigLayout("wrap,fillx,ins 0", "[fill,grow]"));
        panel.add(new JLabel(message));
        panel.add(first);
        if (confirm) {
            panel.add(new JLabel("再次输入密码:"));
            panel.add(second);
        }
        // The dialog reopens with the fields kept until input is valid or it is cancelled.
        while (JOptionPane.showConfirmDialog(parent, panel, "密码", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            if (!allowEmpty && first.getPassword().length == 0) {
                JOptionPane.showMessageDialog(parent, "密码不能为空.", "密码", JOptionPane.ERROR_MESSAGE);
            } else if (confirm && !Arrays.equals(first.getPassword(), second.getPassword())) {
                JOptionPane.showMessageDialog(parent, "两次输入的密码不一致.", "密码", JOptionPane.ERROR_MESSAGE);
            } else {
                return first.getPassword();
            }
        }
        return null;
    }

    /**
     * The content wrapped in the store's set-up panel: until the secure store exists and is
     * unlocked, buttons to create, unlock or reset it show instead of the content.
     */
    static JComponent createStorePanel(SSLCertificateStore store, JComponent content) {
        // hidemode 3 lets the hidden setup area or content take no space.
        JPanel panel = new JPanel(new MigLayout("wrap,fill,ins 0,hidemode 3", "[fill,grow]", "[][fill,grow]"));
        JPanel setup = new JPanel(new MigLayout("wrap,fillx,ins 0", "[fill,grow]"));
        JTextArea message = FormUtils.createBlurb("");
        JButton create = new JButton("创建"), unlock = new JButton("解锁"), reset = new JButton("重置");
        setup.add(message, "width 300lp:400lp:");
        setup.add(create, "split 3,growx 0,wmin button");
        setup.add(unlock, "growx 0,wmin button");
        setup.add(reset, "growx 0,wmin button");
        panel.add(setup);
        panel.add(content, "grow,push");

        create.addActionListener(e -> {
            char[] password = askPassword(panel, "为安全存储选择密码:", true, false);
            // Cancelling the password does nothing.
            if (password != null) {
                try {
                    store.create(password);
                } catch (Exception ex) {
                    CharlesContext.getInstance().error("无法创建安全存储", ex);
                }
            }
        });
        unlock.addActionListener(e -> {
            char[] password = askPassword(panel, "输入安全存储的密码:", false, false);
            try {
                // A null password from cancelling skips the unlock.
                if (password != null && !store.unlock(password)) {
                    JOptionPane.showMessageDialog(panel, "密码错误.", "解锁", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                CharlesContext.getInstance().error("无法解锁安全存储", ex);
            }
        });
        reset.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(panel, "重置将删除安全存储中的所有证书. 是否继续?", "重置", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                // Runs only after the warning is confirmed.
                store.reset();
            }
        });

        CertificateStoreStateListener listener = new CertificateStoreStateListener(message, setup, content, unlock, reset, create);
        // The current state is applied once before registering, so the panel is right before any
        // change.
        listener.stateChanged(store.getState());
        store.addStateListener(listener);
        panel.addHierarchyListener(e -> {
            // Once the panel can no longer be shown, the store stops referring to it.
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && !panel.isDisplayable()) {
                store.removeStateListener(listener);
            }
        });
        return panel;
    }

    /**
     * The imported server certificates: the store's entries that are neither a client certificate
     * nor the root. Adding and removing rows changes the store at once.
     */
    static class CertificatesTableModel extends AbstractTableModel implements EditableRowModel<CertificateConfiguration> {
        private final SSLCertificateStore store;
        /**
         * Parallel lists: index i of rows and chains is the same entry, so every change touches
         * both.
         */
        private final List<CertificateConfiguration> rows = new ArrayList<>();
        private final List<Certificate[]> chains = new ArrayList<>();

        CertificatesTableModel(SSLCertificateStore store) {
            this.store = store;
            refresh();
        }

        void refresh() {
            rows.clear();
            chains.clear();
            try {
                // Rows come from the SSL manager's server certificates, not from the store field.
                for (ClientCertificate entry : CharlesContext.getInstance().getSSLManager().getServerCertificates()) {
                    CertificateConfiguration row = new CertificateConfiguration();
                    row.setName(ClientCertificate.getCommonName(((X509Certificate) entry.getCertificate()).getSubjectX500Principal()));
                    row.setStoreAlias(entry.getName());
                    rows.add(row);
                    chains.add(entry.getChain());
                }
            } catch (Exception e) {
                // A read failure keeps the rows read so far; the table is still told to refresh.
                LOG.log(Level.WARNING, "无法读取证书存储", e);
            }
            fireTableDataChanged();
        }

        Certificate[] getChainAt(int row) {
            return chains.get(row);
        }

        void insertRow(int row, CertificateConfiguration certificate) {
            Certificate[] chain = null;
            try {
                ClientCertificate stored = store.getCertificate(certificate.getStoreAlias());
                // The row is added even when the alias is not found or the read fails; its chain
                // is then null.
                chain = stored != null ? stored.getChain() : null;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "无法读取证书存储", e);
            }
            rows.add(row, certificate);
            chains.add(row, chain);
            fireTableRowsInserted(row, row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "名称" : "证书链";
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? String.class : Certificate[].class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return column == 0 ? rows.get(row).getName() : chains.get(row);
        }

        @Override
        public CertificateConfiguration newRow() {
            // The table cannot make rows itself; they arrive through addRow.
            return null;
        }

        @Override
        public int addRow(CertificateConfiguration row) {
            // Appends; the returned index is the new last row.
            insertRow(rows.size(), row);
            return rows.size() - 1;
        }

        @Override
        public boolean isRemovable(int row) {
            return row >= 0 && row < rows.size();
        }

        @Override
        public void removeRows(int[] selectedRows, int[] removableRows) {
            // Cloned so the caller's array is not reordered; removing from the highest index down
            // keeps the lower indexes valid.
            int[] sorted = removableRows.clone();
            Arrays.sort(sorted);
            for (int i = sorted.length - 1; i >= 0; i--) {
                removeRow(sorted[i]);
            }
        }

        @Override
        public void removeRow(int row) {
            try {
                // The store goes first: if it fails, the row stays, so table and store agree.
                store.removeCertificate(rows.get(row).getStoreAlias());
            } catch (Exception e) {
                CharlesContext.getInstance().error("无法删除证书", e);
                return;
            }
            rows.remove(row);
            chains.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }
}
