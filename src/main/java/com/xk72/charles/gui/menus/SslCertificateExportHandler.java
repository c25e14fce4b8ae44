/*
 * Serves as a file chooser delegate that proposes nothing and accepts any selection as it is. The
 * filter the user picked decides which SSL manager file is copied to the chosen destination. A
 * missing source file becomes an exception instead of a copy.
 */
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
 * Copies the CA certificate to the chosen file, as PEM or as binary (DER) by the filter the user
 * selected.
 */
final class SslCertificateExportHandler implements FileChooserDelegate
{
   private SaveSSLCACertificateAction saveAction;
   /**
    * Matched by reference in export; selecting it copies the CA certificate file.
    */
   private ExtensionFileFilter certificateFilter;
   /**
    * Matched by reference in export; selecting it copies the file returned by getCrtFile.
    */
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
      // Filters are compared by identity, so only the instances given to the constructor match.
      // Any other filter, including null, makes export return without writing anything.
      if (selectedFilter == certificateFilter)
      {
         File certificateFile = CharlesContext.getInstance().getSSLManager().getCACertificateFile();
         // The source is checked before copying, so a missing certificate throws
         // FileNotFoundException and this method writes nothing.
         if (certificateFile.exists())
         {
            IOUtils.copyFile(certificateFile, file);
         } else
         {
            throw new FileNotFoundException("找不到证书文件."); // i18n
         }
      } else if (selectedFilter == keyFilter)
      {
         // Same existence check as the certificate branch, applied to the crt file.
         File keyFile = CharlesContext.getInstance().getSSLManager().getCrtFile();
         if (keyFile.exists())
         {
            IOUtils.copyFile(keyFile, file);
         } else
         {
            throw new FileNotFoundException("找不到证书文件."); // i18n
         }
      }
   }
}
