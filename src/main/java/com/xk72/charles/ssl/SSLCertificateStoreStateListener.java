package com.xk72.charles.ssl;

public interface SSLCertificateStoreStateListener {
    /**
     * Called after create, unlock or reset, on the thread that made the change, with the state as
     * it then is.
     */
    void stateChanged(SSLCertificateStore$State state);
}
