package com.xk72.charles.command;

/** Where (null = standard output), in which format and, for P12, with which password to export. */
final class SSLExportOptions {
    /**
     * Null means the export is written to standard output.
     */
    private final String path;
    private final SSLCertificateCommand$SSLExportType type;
    private final String password;

    /**
     * No password, so getPassword() returns null. CRT and PEM carry no key and need none.
     */
    SSLExportOptions(String path, SSLCertificateCommand$SSLExportType type) {
        this(path, type, null);
    }

    SSLExportOptions(String path, SSLCertificateCommand$SSLExportType type, String password) {
        this.path = path;
        this.type = type;
        this.password = password;
    }

    String getPath() {
        return path;
    }

    SSLCertificateCommand$SSLExportType getType() {
        return type;
    }

    String getPassword() {
        return password;
    }
}
