/*
 * Lets the user choose the root certificate by importing a PEM or P12 file into the shared
 * SSLCertificateStore, or clear it so the default label is shown instead. The choice is held only
 * in the rootCertificate field until save runs. showRootCertificate is the single place that
 * updates that field, the name label and the remove button's visibility. The constructor calls it
 * with the configured value, and each button and the RootCertificateRefresher (registered on the
 * inner panel) call it again. save compares the pending choice with the configured one, discards
 * the old certificate's stored file and store entry, then records the new choice.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class RootSSLCertificateSettingsPanel extends SettingsPanel {

    /**
     * Shown in place of a certificate name whenever the pending selection is null.
     */
    private static final String defaultCertificateLabel = "使用自动生成的根证书";
    
    private final JLabel certificateName;
    private final JButton removeButton;

    /**
     * Pending selection; null means no imported root certificate. It is written only through
     * showRootCertificate and reaches the configuration only in save.
     */
    private CertificateConfiguration rootCertificate;

    public RootSSLCertificateSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.serverSSLCertificates.name"));

        setHelp(ctx.getBundle().getString("settings.serverSSLCertificates.help"));

        final SSLCertificateStore store = ctx.getSSLManager().getCertificateStore();
        final JPanel panel = new JPanel(new MigLayout("wrap, ins 0, fillx", "[fill]"));

        panel.add(FormUtils.createBlurb(ctx.getBundle().getString("settings.serverSSLCertificates.blurb")));

        // With hidemode 2, the hidden remove button gives up its space, so the label can take the
        // freed width.
        final JPanel certificateEntry = new EnableAwareJPanel(new MigLayout(
                "wrap,fill,ins 0,hidemode 2", "[fill,grow][][][]"));

        panel.add(certificateEntry);

        // The small minimum width lets the label shrink, so a long certificate name does not force
        // the row wider.
        certificateEntry.add(certificateName = new JLabel(), "wmin 10");

        certificateEntry.add(new JButton(new AbstractAction("导入 PEM") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // 'p' and 'P' pick the PEM and P12 import paths; a null result leaves the current
                // selection as it was.
                final CertificateConfiguration certificate = ImportCertificateHelper.importCertificate('p', RootSSLCertificateSettingsPanel.this, store);
                if (certificate != null) {
                    showRootCertificate(certificate);
                }
            }
        }));

        certificateEntry.add(new JButton(new AbstractAction("导入 P12") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                final CertificateConfiguration certificate = ImportCertificateHelper.importCertificate('P', RootSSLCertificateSettingsPanel.this, store);
                if (certificate != null) {
                    showRootCertificate(certificate);
                }
            }
        }));

        certificateEntry.add(removeButton = new JButton(new AbstractAction("移除") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Only clears the pending selection; the old certificate's file and store entry
                // are removed later, by save.
                showRootCertificate(null);
            }
        }));

        add(ImportCertificateHelper.createStorePanel(store, panel), "grow,push");

        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        showRootCertificate(proxyConfiguration.getSSLRootCertificate());

        panel.addComponentListener(new RootCertificateRefresher(this, proxyConfiguration));
    }

    /**
     * Single point that keeps the field, the label text and the remove button's visibility
     * consistent; passing null shows the default label and hides the button.
     */
    final void showRootCertificate(final CertificateConfiguration rootCertificate) {
        this.rootCertificate = rootCertificate;
        if (this.rootCertificate != null) {
            certificateName.setText(this.rootCertificate.getName());
            removeButton.setVisible(true);
        } else {
            certificateName.setText(RootSSLCertificateSettingsPanel.defaultCertificateLabel);
            removeButton.setVisible(false);
        }
    }

    @Override
    public boolean save() {
        final ProxyConfiguration proxyConfiguration = ctx.getConfiguration().getProxyConfiguration();

        final CertificateConfiguration current = proxyConfiguration.getSSLRootCertificate();

        // This is a reference comparison, so a newly imported certificate counts as a change even
        // if its content matches the current one.
        if (rootCertificate != current) {
            // The replaced certificate's backing file and store entry are removed before the
            // setter runs. Store failures are swallowed, so save still completes and returns true.
            if (current != null) {
                if (current.getFileAlias() != null) {
                    ctx.getFileStore().removeFile(current.getFileAlias());
                }
                if (current.getStoreAlias() != null) {
                    try {
                        ctx.getSSLManager().getCertificateStore().removeCertificate(current.getStoreAlias());
                    } catch (GeneralSecurityException e) {
                        // Ignore
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }

            // A null here clears the configured root certificate.
            proxyConfiguration.setSSLRootCertificate(rootCertificate);
        }

        return true;
    }
}
