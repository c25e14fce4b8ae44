/*
 * Handles a certificate picked for import: it looks up the stored copy in the owner's
 * val$certStore, builds a CertificateConfiguration named after the subject's common name and keyed
 * by the store alias, and passes it to the owner's this$0 through addCertificate.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.general.ClientCertificate;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

final class CertificateImportListener implements ImportCertificateHelper$CertificateSelectedListener
{
  private RootSSLCertificateSettingsPanel$1 owner;

  CertificateImportListener(RootSSLCertificateSettingsPanel$1 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void certificateSelected(ClientCertificate selected)
  {
    // A null selection is ignored, so nothing is added.
    if (selected != null)
    {
      try
      {
        ClientCertificate storedCertificate = this.owner.val$certStore.findCertificate(selected);
        X509Certificate x509Certificate = (X509Certificate)storedCertificate.getCertificate();
        CertificateConfiguration configuration = new CertificateConfiguration();
        configuration.setName(ClientCertificate.getCommonName(x509Certificate.getSubjectX500Principal()));
        configuration.setStoreAlias(storedCertificate.getName());
        this.owner.this$0.addCertificate(configuration);
      }
      catch (GeneralSecurityException e)
      {
        // Lookup or decoding failures are reported through the shared context's error handler, and
        // no configuration is added.
        CharlesContext.getInstance().error("导入失败", e);
      }
      catch (IOException e)
      {
        CharlesContext.getInstance().error("导入失败", e);
      }
    }
  }
}
