package com.xk72.proxy;

/**
 * An upstream (external) proxy: its address and the credentials it asks for.
 */
public class ProxyEntry implements Cloneable {

    private String host;
    private int port;
    private boolean requiresAuthentication;
    private String domain;
    private String username;
    private String password;

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean isRequiresAuthentication() { return requiresAuthentication; }
    public void setRequiresAuthentication(boolean requiresAuthentication) { this.requiresAuthentication = requiresAuthentication; }
    /** The NTLM domain, for proxies that ask for one. */
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /** A copy to edit, so that the saved entry changes only when the edit is applied. */
    public ProxyEntry getMutable() {
        try {
            // A shallow copy is enough: every field is a primitive or a String. Setting fields on
            // the copy never changes the original.
            return (ProxyEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

}
