package com.xk72.charles.ssl;

/** A certificate chosen in the settings: its display name and where its parts are kept. */
public class CertificateConfiguration {
    /**
     * Returned by toString for display; null until set.
     */
    private String name;
    /** Alias of the certificate and key in the secure certificate store. */
    private String storeAlias;
    /** Alias of the original file in the file store. */
    private String fileAlias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStoreAlias() {
        return storeAlias;
    }

    public void setStoreAlias(String storeAlias) {
        this.storeAlias = storeAlias;
    }

    public String getFileAlias() {
        return fileAlias;
    }

    public void setFileAlias(String fileAlias) {
        this.fileAlias = fileAlias;
    }

    @Override
    public String toString() {
        // The name alone, so lists of configurations show it as their label.
        return name;
    }
}
