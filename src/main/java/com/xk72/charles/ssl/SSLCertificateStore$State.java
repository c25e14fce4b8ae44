package com.xk72.charles.ssl;

/** UNINITIALISED: no store yet; LOCKED: it exists but its password is not known; UNLOCKED: usable. */
public enum SSLCertificateStore$State {
    /**
     * Derived on each call to getState from memory and the file, never stored.
     */
    UNINITIALISED, LOCKED, UNLOCKED
}
