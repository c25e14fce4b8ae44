/*
 * Settings panel that ties client SSL certificates to host locations. The table model copies each
 * configured entry into an editable row, and the form panel edits one row's location and
 * certificate, taking new certificates from PEM or P12 imports. save rebuilds the configuration's
 * list from the rows. It gives imported certificates the alias under which the certificate store
 * finds them. It then deletes file-store and certificate-store entries that the old configuration
 * referenced and no row still uses. The constructor places the table inside a store panel and
 * loads the rows from the current configuration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration;
import com.xk72.charles.config.ClientSSLCertificatesConfiguration.ClientSSLCertificate;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;
import com.xk72.charles.ssl.SSLManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ClientSSLCertificatesSettingsPanel extends SettingsPanel {
  // a configured client certificate plus the certificate picked in the editor but not yet stored
  static class ClientCertificate extends ClientSSLCertificate {
    /**
     * The imported certificate object picked in the editor; rows loaded from configuration leave
     * it null, and save uses it to look up the store alias.
     */
    private com.xk72.charles.gui.transaction.general.ClientCertificate actualCertificate;

    public com.xk72.charles.gui.transaction.general.ClientCertificate getActualCertificate() {
      return actualCertificate;
    }

    public void setActualCertificate(com.xk72.charles.gui.transaction.general.ClientCertificate actualCertificate) {
      this.actualCertificate = actualCertificate;
    }
  }

  static class MyTableModel extends AbstractRowsTableModel<ClientCertificate> {
    /**
     * Each entry is copied into a new row, so table edits do not touch the configuration's own
     * entries until save builds fresh ones.
     */
    public void setCertificates(List<ClientSSLCertificate> certificates) {
      List<ClientCertificate> rows = new ArrayList<ClientCertificate>(certificates.size());
      for (ClientSSLCertificate original : certificates) {
        ClientCertificate certificate = new ClientCertificate();
        certificate.setCertificate(original.getCertificate());
        certificate.setLocation(original.getLocation());
        certificate.setEnabled(original.isEnabled());

        rows.add(certificate);
      }

      setRows(rows);
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      ClientCertificate certificate = rows.get(rowIndex);

      switch (columnIndex) {
        case 0:
          return certificate.getLocation();
        case 1:
          // A row without a chosen certificate shows an empty certificate cell.
          return certificate.getCertificate() != null ? certificate.getCertificate().getName() : null;
      }

      return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0:
          return String.class;
        case 1:
          return String.class;
      }

      return null;
    }

    @Override
    public String getColumnName(int column) {
      switch (column) {
        case 0:
          return "Host";
        case 1:
          return "证书";
      }

      return null;
    }

    @Override
    public ClientCertificate newRow() {
      // A blank row has no location or certificate, which preSave refuses until one is imported.
      return new ClientCertificate();
    }
  }

  static class MyFormPanel extends AbstractSettingsFormPanel<ClientCertificate> {
    private static final String NO_CERTIFICATE = "无证书";

    private final LocationPanel source;
    final JLabel certificateName;

    /**
     * value is the row being edited; certificate and actualCertificate hold pending choices that
     * reach value only in save.
     */
    private ClientCertificate value;
    CertificateConfiguration certificate;
    com.xk72.charles.gui.transaction.general.ClientCertificate actualCertificate;

    public MyFormPanel(Component parent) {
      super("编辑客户端SSL证书", parent);
      this.setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.editor.help"));

      source = new LocationPanel(null, false, false);
      add(source.getPanel());

      certificateName = new JLabel();

      // certificate buttons
      JPanel certificatePanel = new JPanel(new MigLayout("wrap,fill", "[fill,grow][][]"));
      certificatePanel.add(certificateName);
      certificatePanel.add(new JButton(new AbstractAction("导入 PEM") {
        public void actionPerformed(ActionEvent e) {
          // A null result means nothing was imported, so the current choice stays.
          com.xk72.charles.gui.transaction.general.ClientCertificate imported = ImportCertificateHelper.importPem(MyFormPanel.this);
          if (imported != null) {
            setActualCertificate(imported);
          }
        }
      }), "wmin button");
      certificatePanel.add(new JButton(new AbstractAction("导入 P12") {
        public void actionPerformed(ActionEvent e) {
          com.xk72.charles.gui.transaction.general.ClientCertificate imported = ImportCertificateHelper.importP12(MyFormPanel.this);
          if (imported != null) {
            setActualCertificate(imported);
          }
        }
      }), "wmin button");
      add(certificatePanel);

      String blurb = ctx.getBundle().getString("settings.clientSSLCertificates.editor.blurb");
      if (blurb != null && blurb.length() > 0) {
        add(FormUtils.createLabel(blurb), "span,left,growx");
      }
    }

    private void setActualCertificate(com.xk72.charles.gui.transaction.general.ClientCertificate node) {
      actualCertificate = node;
      if (node != null) {
        // The new configuration carries only the subject's common name; its store alias is filled
        // in later by the outer save.
        CertificateConfiguration config = new CertificateConfiguration();
        // Casting assumes the imported certificate is X.509.
        config.setName(com.xk72.charles.gui.transaction.general.ClientCertificate.getCommonName(((X509Certificate) node.getCertificate()).getSubjectX500Principal()));
        certificate = config;
        certificateName.setText(config.getName());
      } else {
        // Clearing the node also clears the pending certificate, so preSave will then refuse to
        // save.
        certificate = null;
        certificateName.setText(NO_CERTIFICATE);
      }
    }

    @Override
    public void setValue(ClientCertificate key) {
      value = key;
      // Pending state starts from the row, so saving without importing keeps the row's existing
      // certificate.
      certificate = key.getCertificate();
      actualCertificate = key.getActualCertificate();

      source.setLocation(key.getLocation());
      certificateName.setText(key.getCertificate() != null ? key.getCertificate().getName() : NO_CERTIFICATE);
    }

    @Override
    public ClientCertificate getValue() {
      return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
      // A row must have a certificate before the editor can save it.
      if (certificate == null) {
        throw new SettingsException("未选择证书");
      }

      return super.preSave();
    }

    @Override
    public boolean save() {
      // Writes the pending location and both certificate fields into the edited row.
      value.setLocation(source.getLocation());
      value.setCertificate(certificate);
      value.setActualCertificate(actualCertificate);

      return true;
    }
  }

  final MyTableModel tableModel;

  public ClientSSLCertificatesSettingsPanel() {
    super(CharlesContext.getInstance().getBundle().getString("settings.clientSSLCertificates.name"));
    setHelp(ctx.getBundle().getString("settings.clientSSLCertificates.help"));

    ClientSSLCertificatesConfiguration config = ctx.getConfiguration().getClientSSLCertificatesConfiguration();

    SSLManager manager = ctx.getSSLManager();
    SSLCertificateStore store = manager.getCertificateStore();

    JPanel topPanel = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));
    topPanel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.clientSSLCertificates.blurb")));

    tableModel = new MyTableModel();
    // Rows are created by the factory.
    EditableTablePanel panel = new EditableTablePanel(tableModel, new ClientCertificateRowFactory(this));
    panel.setFormPanel(new MyFormPanel(this));
    panel.setDividerLocation(100);
    // The new renderer wraps the table's existing String renderer rather than discarding it.
    installStringRenderer(panel.getTable());
    panel.addTo(topPanel);

    add(ImportCertificateHelper.createStorePanel(store, topPanel), "grow,push");

    // Rows are loaded after the table panel is built, from the same configuration object read
    // above.
    tableModel.setCertificates(config.getCertificates());

    topPanel.addComponentListener(new CertificatesComponentListener(this, config));
  }

  private void installStringRenderer(JTable table) {
    TableCellRenderer originalRenderer = table.getDefaultRenderer(String.class);
    table.setDefaultRenderer(String.class, new ClientCertificateCellRenderer(this, originalRenderer));
  }

  public void updateForm() {
  }

  @Override
  public boolean save() {
    try {
      ClientSSLCertificatesConfiguration config = ctx.getConfiguration().getClientSSLCertificatesConfiguration();

      // Gathers every alias the saved configuration currently uses; aliases still used by a row
      // are taken out below, and whatever remains is deleted. Example: the old entries use file
      // aliases a and b and the rows keep only a, so b is removed from the file store.
      Set<String> seenFileAliases = new HashSet<String>();
      Set<String> seenStoreAliases = new HashSet<String>();

      for (ClientSSLCertificate certificate : config.getCertificates()) {
        if (certificate.getCertificate() != null) {
          if (certificate.getCertificate().getFileAlias() != null) {
            seenFileAliases.add(certificate.getCertificate().getFileAlias());
          }

          if (certificate.getCertificate().getStoreAlias() != null) {
            seenStoreAliases.add(certificate.getCertificate().getStoreAlias());
          }
        }
      }

      SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
      List<ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificate>();
      ClientSSLCertificate newCertificate;

      for (ClientCertificate certificate : tableModel.getRows()) {
        newCertificate = new ClientSSLCertificate();
        newCertificate.setEnabled(certificate.isEnabled());
        newCertificate.setLocation(certificate.getLocation());
        newCertificate.setCertificate(certificate.getCertificate());
        if (certificate.getCertificate() != null) {
          // The alias is set on the CertificateConfiguration that newCertificate shares, and
          // before the seen-alias removal below, so an imported certificate's alias is never
          // purged.
          if (certificate.getActualCertificate() != null)
            certificate.getCertificate().setStoreAlias(store.findCertificate(certificate.getActualCertificate()).getName());
          if (certificate.getCertificate().getFileAlias() != null)
            seenFileAliases.remove(certificate.getCertificate().getFileAlias());
          if (certificate.getCertificate().getStoreAlias() != null)
            seenStoreAliases.remove(certificate.getCertificate().getStoreAlias());
        }

        certificates.add(newCertificate);
      }

      // The configuration is replaced before any purging, so a later failure returns false with
      // the new list already stored.
      config.setCertificates(certificates);

      // now purge the file store
      for (String alias : seenFileAliases) {
        ctx.getFileStore().removeFile(alias);
      }

      // Each store removal failure is ignored so that the remaining aliases are still tried and
      // the save still succeeds.
      for (String alias : seenStoreAliases) {
        try {
          ctx.getSSLManager().getCertificateStore().removeCertificate(alias);
        } catch (GeneralSecurityException e) {
          // removal failures are ignored
        } catch (IOException e) {
          // removal failures are ignored
        }
      }

      return true;
    } catch (GeneralSecurityException x) {
      CharlesContext.getInstance().error("保存证书失败", x);
    } catch (IOException x) {
      CharlesContext.getInstance().error("保存证书失败", x);
    }

    return false;
  }
}
