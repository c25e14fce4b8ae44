package com.xk72.proxy.ssl;

/**
 * One TLS alert: its one-byte code, protocol name and description.
 */
public final class TlsAlertDescription
{
    /**
     * The alert byte as sent; values above 127 read negative as a Java byte.
     */
    public final byte code;
    public final String name;
    public final String description;

    public TlsAlertDescription(byte pCode, String pName, String pDescription)
    {
        this.code = pCode;
        this.name = pName;
        this.description = pDescription;
    }
}
