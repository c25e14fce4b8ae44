package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.EditableRowModel;
import com.xk72.charles.gui.lib.RowSourceOptions;

import java.awt.Component;

/** A new client certificate row starts empty and is filled in the editor form. */
final class ClientCertificateRowFactory implements RowSourceOptions<ClientSSLCertificatesSettingsPanel.ClientCertificate> {
    ClientCertificateRowFactory(ClientSSLCertificatesSettingsPanel panel) {
    }

    @Override
    public ClientSSLCertificatesSettingsPanel.ClientCertificate newRow(Component parent, EditableRowModel<ClientSSLCertificatesSettingsPanel.ClientCertificate> model) {
        // No form is shown here; the empty row comes from the model.
        return model.newRow();
    }
}
