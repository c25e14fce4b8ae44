package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.proxy.ssl.SSLContextFactory;

import java.util.ArrayList;
import java.util.List;

public class ProxyConfiguration extends AbstractConfiguration {
    /**
     * Fallback ports that init restores when a stored port is zero or negative.
     */
    public static final int DEFAULT_HTTP_PORT = 8888;
    public static final int DEFAULT_SOCKS_PORT = 8889;

    private int port = DEFAULT_HTTP_PORT;
    private int SOCKSPort = DEFAULT_SOCKS_PORT;
    private boolean dynamicHTTPPort;
    private boolean dynamicSOCKSPort;
    private boolean enableSOCKSProxy;
    private boolean transparentProxy;
    private boolean supportsH2 = true;
    private boolean enableSOCKSTransparentHTTPProxying = true;
    private boolean defaultSOCKSTransparentHTTPProxyPorts = true;
    /**
     * No default: this array and the ranges below stay null unless set, and init leaves them
     * alone.
     */
    private int[] socksTransparentHTTPProxyPorts;
    /** Pairs of first and last port. */
    private int[] socksTransparentHTTPProxyPortRanges;
    private List<String> bypassDomains = new ArrayList<>();
    private boolean preferIPv6addresses;
    private String firefoxProfilePath;
    private boolean decryptSSL = true;
    private LocationPatternConfiguration SSLLocations = new LocationPatternConfiguration();
    private LocationPatternConfiguration SSLExcludeLocations = new LocationPatternConfiguration();
    private CertificateConfiguration SSLRootCertificate;
    /** Firefox is changed only when the user asks for it; the macOS setting starts enabled. */
    private ProxyConfiguration$IntegrationConfiguration mozillaFirefoxConfiguration = manualIntegration();
    private ProxyConfiguration$IntegrationConfiguration macOSXConfiguration = new ProxyConfiguration$IntegrationConfiguration();

    @Override
    public void init() {
        // Only values of zero or less are reset; a port above 65535 passes through unchanged.
        if (port <= 0) {
            port = DEFAULT_HTTP_PORT;
        }
        if (SOCKSPort <= 0) {
            SOCKSPort = DEFAULT_SOCKS_PORT;
        }
        if (bypassDomains == null) {
            bypassDomains = new ArrayList<>();
        }
        // Null sub-configurations are replaced first, because initPatterns is called on both of
        // them next.
        if (SSLLocations == null) {
            SSLLocations = new LocationPatternConfiguration();
        }
        if (SSLExcludeLocations == null) {
            SSLExcludeLocations = new LocationPatternConfiguration();
        }
        // Runs on non-null objects too, since their pattern list can itself be null.
        SSLLocations.initPatterns();
        SSLExcludeLocations.initPatterns();
        // Restored with startup disabled to match the field default, unlike the macOS setting.
        if (mozillaFirefoxConfiguration == null) {
            mozillaFirefoxConfiguration = manualIntegration();
        }
        if (macOSXConfiguration == null) {
            macOSXConfiguration = new ProxyConfiguration$IntegrationConfiguration();
        }
    }

    /**
     * Firefox's default: HTTP on, SOCKS off, not enabled at startup.
     */
    private static ProxyConfiguration$IntegrationConfiguration manualIntegration() {
        ProxyConfiguration$IntegrationConfiguration integration = new ProxyConfiguration$IntegrationConfiguration();
        integration.setEnableAtStartup(false);
        return integration;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSOCKSPort() {
        return SOCKSPort;
    }

    public void setSOCKSPort(int port) {
        this.SOCKSPort = port;
    }

    public boolean isDynamicHTTPPort() {
        return dynamicHTTPPort;
    }

    public void setDynamicHTTPPort(boolean dynamicHTTPPort) {
        this.dynamicHTTPPort = dynamicHTTPPort;
    }

    public boolean isDynamicSOCKSPort() {
        return dynamicSOCKSPort;
    }

    public void setDynamicSOCKSPort(boolean dynamicSOCKSPort) {
        this.dynamicSOCKSPort = dynamicSOCKSPort;
    }

    public boolean isEnableSOCKSProxy() {
        return enableSOCKSProxy;
    }

    public void setEnableSOCKSProxy(boolean enableSOCKSProxy) {
        this.enableSOCKSProxy = enableSOCKSProxy;
    }

    public boolean isTransparentProxy() {
        return transparentProxy;
    }

    public void setTransparentProxy(boolean transparentProxy) {
        this.transparentProxy = transparentProxy;
    }

    public boolean isSupportsH2() {
        return supportsH2;
    }

    public void setSupportsH2(boolean supportsH2) {
        this.supportsH2 = supportsH2;
    }

    public boolean isEnableSOCKSTransparentHTTPProxying() {
        return enableSOCKSTransparentHTTPProxying;
    }

    public void setEnableSOCKSTransparentHTTPProxying(boolean value) {
        this.enableSOCKSTransparentHTTPProxying = value;
    }

    public boolean isDefaultSOCKSTransparentHTTPProxyPorts() {
        return defaultSOCKSTransparentHTTPProxyPorts;
    }

    public void setDefaultSOCKSTransparentHTTPProxyPorts(boolean value) {
        this.defaultSOCKSTransparentHTTPProxyPorts = value;
    }

    public int[] getSocksTransparentHTTPProxyPorts() {
        // Returns the array itself, so a caller's changes alter this configuration.
        return socksTransparentHTTPProxyPorts;
    }

    public void setSocksTransparentHTTPProxyPorts(int[] ports) {
        this.socksTransparentHTTPProxyPorts = ports;
    }

    public int[] getSocksTransparentHTTPProxyPortRanges() {
        return socksTransparentHTTPProxyPortRanges;
    }

    /**
     * Values come in first/last pairs: {8000, 8100, 9000, 9010} covers 8000 to 8100 and 9000 to
     * 9010. Length and order are not checked here.
     */
    public void setSocksTransparentHTTPProxyPortRanges(int[] ranges) {
        this.socksTransparentHTTPProxyPortRanges = ranges;
    }

    public List<String> getBypassDomains() {
        return bypassDomains;
    }

    /**
     * Stored as given, not copied; a null list stays null until init runs.
     */
    public void setBypassDomains(List<String> bypassDomains) {
        this.bypassDomains = bypassDomains;
    }

    public boolean isPreferIPv6addresses() {
        return preferIPv6addresses;
    }

    public void setPreferIPv6addresses(boolean preferIPv6addresses) {
        this.preferIPv6addresses = preferIPv6addresses;
    }

    public String getFirefoxProfilePath() {
        return firefoxProfilePath;
    }

    public void setFirefoxProfilePath(String firefoxProfilePath) {
        this.firefoxProfilePath = firefoxProfilePath;
    }

    public boolean isDecryptSSL() {
        return decryptSSL;
    }

    public void setDecryptSSL(boolean decryptSSL) {
        boolean old = this.decryptSSL;
        this.decryptSSL = decryptSSL;
        firePropertyChange("decryptSSL", old, decryptSSL);
    }

    public LocationPatternConfiguration getSSLLocations() {
        return SSLLocations;
    }

    /**
     * Replacing the object fires a change; editing the patterns of the current one through
     * getSSLLocations fires none.
     */
    public void setSSLLocations(LocationPatternConfiguration locations) {
        LocationPatternConfiguration old = this.SSLLocations;
        this.SSLLocations = locations;
        firePropertyChange("SSLLocations", old, locations);
    }

    public LocationPatternConfiguration getSSLExcludeLocations() {
        return SSLExcludeLocations;
    }

    public void setSSLExcludeLocations(LocationPatternConfiguration locations) {
        LocationPatternConfiguration old = this.SSLExcludeLocations;
        this.SSLExcludeLocations = locations;
        firePropertyChange("SSLExcludeLocations", old, locations);
    }

    public CertificateConfiguration getSSLRootCertificate() {
        return SSLRootCertificate;
    }

    public void setSSLRootCertificate(CertificateConfiguration certificate) {
        CertificateConfiguration old = this.SSLRootCertificate;
        this.SSLRootCertificate = certificate;
        // Runs before the event fires, and runs even when the certificate is unchanged or null.
        SSLContextFactory.clearServerContexts();
        firePropertyChange("SSLRootCertificate", old, certificate);
    }

    /**
     * There is no setter for either integration object: they are edited in place, and init
     * replaces them only when null.
     */
    public ProxyConfiguration$IntegrationConfiguration getMozillaFirefoxConfiguration() {
        return mozillaFirefoxConfiguration;
    }

    public ProxyConfiguration$IntegrationConfiguration getMacOSXConfiguration() {
        return macOSXConfiguration;
    }
}
