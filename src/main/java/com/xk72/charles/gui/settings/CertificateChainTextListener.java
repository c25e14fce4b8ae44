/*
 * Re-parses the certificate chain text on every edit of the PEM import panel and stores the result
 * on that panel. Before parsing it passes null through access$100 and clears the CERT_CHAIN error
 * through access$400. It reports a CERT_CHAIN error when parsing throws, or when non-empty text
 * yields no certificates. Finally it asks the panel to re-check the private key.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TextChangeListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

final class CertificateChainTextListener extends TextChangeListener {
   private ImportCertificateHelper$ImportPemPanel panel;

   CertificateChainTextListener(ImportCertificateHelper$ImportPemPanel panel) {
      this.panel = panel;
   }

   @Override
   public final void textChanged(String text) {
      ImportCertificateHelper$ImportPemPanel.access$100(this.panel, null);
      ImportCertificateHelper$ImportPemPanel.access$400(this.panel, ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN);

      try {
         // ISO_8859_1 turns each char below 256 into one byte of the same value, so PEM text
         // reaches the parser as its original bytes.
         X509Certificate[] certificates = ImportCertificateHelper.access$100(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
         ImportCertificateHelper$ImportPemPanel.access$100(this.panel, certificates);
         // Empty text with zero certificates raises no error, so clearing the field shows no
         // message; only non-empty text that yields nothing is an error.
         if (!text.isEmpty() && certificates.length == 0) {
            ImportCertificateHelper$ImportPemPanel.access$500(this.panel, ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN, "无法解析证书链");
         }
      } catch (Exception e) {
         // When parsing throws, access$100 is not called again, so the null passed before parsing
         // is the last value the panel was given.
         ImportCertificateHelper$ImportPemPanel.access$500(this.panel, ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN, "无法解析证书链");
      }

      // Runs after both success and failure, so the key check always follows the latest chain
      // update.
      this.panel.checkPrivateKey();
   }
}
