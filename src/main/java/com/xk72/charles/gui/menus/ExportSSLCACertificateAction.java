/*
 * Exports the Charles root certificate and private key as a PKCS#12 file. A click opens a modal
 * password dialog, rejects an empty password, then shows a file chooser that offers only the p12
 * filter and passes the choice to RewriteTool. savePKCS12 runs the export through the SSL manager.
 * It turns a false result and its checked key and certificate exceptions into IOException.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import org.bouncycastle.operator.OperatorCreationException;

public class ExportSSLCACertificateAction extends AbstractAction {
    public ExportSSLCACertificateAction() {
        super("导出Charles根证书和私钥…");
    }

    public void actionPerformed(ActionEvent evt) {
        final ExportSSLCACertificateAction$MySettingsPanel panel = new ExportSSLCACertificateAction$MySettingsPanel(this);
        final SettingsDialog dialog = new SettingsDialog(CharlesFrame.getInstance(), panel);
        dialog.setModal(true);
        dialog.setSaveConfig(false);
        final int result = dialog.showAndWait();
        // Any dialog result other than 2 ends the action without exporting.
        if (result != 2) {
            return;
        }

        final char[] password = panel.passwordField.getPassword();
        // An empty array means the field was left blank, so the export stops with an error before
        // any file is chosen.
        if (password.length == 0) {
            CharlesContext.getInstance().error("不能使用空密码导出根证书和密钥.");
            return;
        }

        JFileChooser fileChooser = FileChooserFactory.createFileChooser();
        ExtensionFileFilter filter = new ExtensionFileFilter("p12", "PKCS#12 密钥文件");
        fileChooser.addChoosableFileFilter(filter);
        fileChooser.setFileFilter(filter);
        // Turning off the accept-all filter leaves p12 as the only filter in the chooser.
        fileChooser.setAcceptAllFileFilterUsed(false);
        // The chooser picks files, with a default file name preselected; the chosen target
        // goes to RewriteTool with the filter and password.
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), "charles-ssl-proxying.p12"));

        FileChooserFactory.showDialog(fileChooser, new RewriteTool(this, filter, password));
    }

    /**
     * A false return from exportPkcs12 is reported as a missing root certificate. The five checked
     * exceptions all map to one message, and the original exception is not attached as the cause,
     * so callers see only IOException for these failures.
     */
    protected void savePKCS12(char[] password, File file) throws IOException {
        try {
            boolean exported = CharlesContext.getInstance().getSSLManager().exportPkcs12(password, file);
            if (!exported) {
                throw new IOException("找不到Charles根证书.");
            }
        } catch (UnrecoverableKeyException ex) {
            throw new IOException("无法提取Charles根证书详细信息.");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("无法提取Charles根证书详细信息.");
        } catch (CertificateException ex) {
            throw new IOException("无法提取Charles根证书详细信息.");
        } catch (KeyStoreException ex) {
            throw new IOException("无法提取Charles根证书详细信息.");
        } catch (OperatorCreationException ex) {
            throw new IOException("无法提取Charles根证书详细信息.");
        }
    }
}
