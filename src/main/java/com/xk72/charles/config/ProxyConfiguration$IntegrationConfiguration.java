package com.xk72.charles.config;

/** How the proxy is set in a browser or the operating system. */
public class ProxyConfiguration$IntegrationConfiguration {
    /**
     * Defaults are HTTP on, SOCKS off and applied at startup; ProxyConfiguration turns startup off
     * for Firefox through manualIntegration.
     */
    private boolean useHTTP = true;
    private boolean useSOCKS;
    private boolean enableAtStartup = true;

    public boolean isUseHTTP() {
        return useHTTP;
    }

    public void setUseHTTP(boolean useHTTP) {
        this.useHTTP = useHTTP;
    }

    public boolean isUseSOCKS() {
        return useSOCKS;
    }

    public void setUseSOCKS(boolean useSOCKS) {
        this.useSOCKS = useSOCKS;
    }

    public boolean isEnableAtStartup() {
        return enableAtStartup;
    }

    public void setEnableAtStartup(boolean enableAtStartup) {
        this.enableAtStartup = enableAtStartup;
    }
}
