package com.xk72.charles.command;

/** Root certificate export formats: PKCS#12 with key, DER certificate, PEM certificate. */
public enum SSLCertificateCommand$SSLExportType {
    /**
     * Only P12 carries the private key and uses the export password.
     */
    P12, CRT, PEM
}
