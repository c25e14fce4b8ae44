/*
 * Dialog panel holding a blurb and a password field for the certificate export; the owning action
 * reads passwordField directly once the dialog closes.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JPasswordField;

final class ExportSSLCACertificateAction$MySettingsPanel extends SettingsPanel {
    final JPasswordField passwordField;
    final ExportSSLCACertificateAction owner;

    ExportSSLCACertificateAction$MySettingsPanel(ExportSSLCACertificateAction action) {
        super("导出证书和密钥");
        this.owner = action;

        add(FormUtils.createBlurb("导出Charles根证书和私钥以导入其他Charles安装, 所以你可以共享根证书."), "width 500lp!");
        this.passwordField = new JPasswordField();
        add(this.passwordField);
    }

    /**
     * Always reports success without storing anything, which leaves the password in the field for
     * the action to read.
     */
    public final boolean save() {
        return true;
    }
}
