package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.transaction.general.ClientCertificate;

/** Told which certificate the user picked (null for none). */
interface ImportCertificateHelper$CertificateSelectedListener {
    void certificateSelected(ClientCertificate selected);
}
