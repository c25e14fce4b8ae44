package com.xk72.charles.gui.settings;

/** The two inputs of the PEM import that can be wrong. */
enum ImportCertificateHelper$ImportPemPanel$ErrorType {
    /**
     * Each constant gets its own hidden red error text in the panel's constructor; declaration
     * order is the order getProblem checks them.
     */
    CERT_CHAIN,
    PRIVATE_KEY
}
