package com.xk72.proxy.ssl;

import javax.net.ssl.SSLContext;

public final class SSLSupport {
    /**
     * Checked once, when the class loads.
     */
    private static final boolean AVAILABLE = check();

    private SSLSupport() {
    }

    private static boolean check() {
        try {
            SSLContext.getInstance("TLS");
            // LinkageError is caught as well, since a missing or broken library can fail with an
            // Error.
            Class.forName("org.bouncycastle.cert.X509v3CertificateBuilder");
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /** Whether this Java can decrypt SSL: TLS and the certificate builder are present. */
    public static boolean isAvailable() {
        return AVAILABLE;
    }
}
