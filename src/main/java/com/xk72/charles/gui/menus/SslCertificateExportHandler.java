package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserDelegate;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Writes the CA certificate to the chosen file, as PEM or DER by the filter the user selected.
 */
final class SslCertificateExportHandler implements FileChooserDelegate
{
   private SaveSSLCACertificateAction saveAction;
   private ExtensionFileFilter certificateFilter;
   private ExtensionFileFilter keyFilter;

   SslCertificateExportHandler(SaveSSLCACertificateAction action, ExtensionFileFilter certificateFilter, ExtensionFileFilter keyFilter)
   {
      this.certificateFilter = certificateFilter;
      this.keyFilter = keyFilter;
   }

   /**
    * Proposes no default file or filter, and normalizeFile returns the selection unchanged.
    */
   public final File getCurrentDirectory()
   {
      return null;
   }

   public final FileFilter getDefaultFilter()
   {
      return null;
   }

   public final File normalizeFile(File selectedFile)
   {
      return selectedFile;
   }

   public final void onSelectionChanged(File file)
   {
   }

   public final void export(File file, FileFilter selectedFilter) throws IOException
   {
      // The first filter is Base 64 (PEM), the second binary (DER); both write the certificate
      // only, never the private key. Filters are matched by identity.
      java.security.cert.X509Certificate certificate = CharlesContext.getInstance().getSSLManager().getCACertificate();
      if (certificate == null)
      {
         throw new FileNotFoundException("找不到证书文件."); // i18n
      }
      byte[] der;
      try
      {
         der = certificate.getEncoded();
      } catch (java.security.cert.CertificateEncodingException e)
      {
         throw new IOException(e.getMessage(), e);
      }
      if (selectedFilter == certificateFilter)
      {
         String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
         java.nio.file.Files.write(file.toPath(), pem.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      } else if (selectedFilter == keyFilter)
      {
         java.nio.file.Files.write(file.toPath(), der);
      }
   }
}
