/*
 * A menu action opens a save dialog for the root certificate with two formats: a pem filter
 * described as Base 64 and a cer filter described as binary. It passes the chooser's outcome to
 * SslCertificateExportHandler together with both filter objects.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class SaveSSLCACertificateAction extends AbstractAction
{
    public SaveSSLCACertificateAction()
    {
        super("保存Charles根证书…");
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        final JFileChooser fileChooser = FileChooserFactory.createFileChooser();
        final ExtensionFileFilter base64Filter = new ExtensionFileFilter("pem", "Base 64编码证书");
        final ExtensionFileFilter binaryFilter = new ExtensionFileFilter("cer", "二进制证书");

        fileChooser.addChoosableFileFilter(base64Filter);
        fileChooser.addChoosableFileFilter(binaryFilter);
        // pem is made the current filter before the accept-all filter is removed, so the chooser
        // opens on the Base 64 format and offers only these two.
        fileChooser.setFileFilter(base64Filter);

        fileChooser.setAcceptAllFileFilterUsed(false);
        // The chooser is limited to files and preselects a file name, so what gets
        // saved depends on how the listener reads the selection.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The preset name has no extension whichever format is chosen, for example current
        // directory plus charles-ssl-proxying-certificate.
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), "charles-ssl-proxying-certificate"));
        FileChooserFactory.showSaveDialog(fileChooser, new SslCertificateExportHandler(this, base64Filter, binaryFilter));
    }
}
