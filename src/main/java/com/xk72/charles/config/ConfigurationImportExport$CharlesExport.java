package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** A file of chosen preference sections (exports and profiles); sections left out are null. */
@XStreamAlias("charlesExport")
public class ConfigurationImportExport$CharlesExport {
    /**
     * There is no registration section, so an export never carries registration details.
     */
    private StartupConfiguration startupConfiguration;
    private ProxyConfiguration proxyConfiguration;
    private ExternalProxyConfiguration externalProxyConfiguration;
    private AccessControlConfiguration accessControlConfiguration;
    private RecordingConfiguration recordingConfiguration;
    private FocusConfiguration focusConfiguration;
    private ThrottlingConfiguration throttlingConfiguration;
    private CategoryConfiguration categoryConfiguration;
    private ClientSSLCertificatesConfiguration clientSSLCertificatesConfiguration;
    private ProtobufConfiguration protobufConfiguration;
    private GistIntegrationConfiguration gistIntegrationConfiguration;
    private UserInterfaceConfiguration userInterfaceConfiguration;
    /**
     * Imported entry by entry through setConfig, not by copying fields.
     */
    private ToolConfiguration toolConfiguration;
    private RemoteControlConfiguration remoteControlConfiguration;

    /**
     * A null getter result means the section was left out. ConfigurationImportExport.sectionsIn
     * and importConfiguration rely on that.
     */
    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    /**
     * Setters store the object itself. An export filled by populateExport therefore holds the live
     * section objects, and any change to it before writing also changes the live settings.
     */
    public void setStartupConfiguration(StartupConfiguration c) {
        this.startupConfiguration = c;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration c) {
        this.proxyConfiguration = c;
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    public void setExternalProxyConfiguration(ExternalProxyConfiguration c) {
        this.externalProxyConfiguration = c;
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    public void setAccessControlConfiguration(AccessControlConfiguration c) {
        this.accessControlConfiguration = c;
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public void setRecordingConfiguration(RecordingConfiguration c) {
        this.recordingConfiguration = c;
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public void setFocusConfiguration(FocusConfiguration c) {
        this.focusConfiguration = c;
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    public void setThrottlingConfiguration(ThrottlingConfiguration c) {
        this.throttlingConfiguration = c;
    }

    public CategoryConfiguration getCategoryConfiguration() {
        return categoryConfiguration;
    }

    public void setCategoryConfiguration(CategoryConfiguration c) {
        this.categoryConfiguration = c;
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    public void setClientSSLCertificatesConfiguration(ClientSSLCertificatesConfiguration c) {
        this.clientSSLCertificatesConfiguration = c;
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public void setProtobufConfiguration(ProtobufConfiguration c) {
        this.protobufConfiguration = c;
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    public void setGistIntegrationConfiguration(GistIntegrationConfiguration c) {
        this.gistIntegrationConfiguration = c;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public void setUserInterfaceConfiguration(UserInterfaceConfiguration c) {
        this.userInterfaceConfiguration = c;
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    public void setToolConfiguration(ToolConfiguration c) {
        this.toolConfiguration = c;
    }

    public RemoteControlConfiguration getRemoteControlConfiguration() {
        return remoteControlConfiguration;
    }

    public void setRemoteControlConfiguration(RemoteControlConfiguration c) {
        this.remoteControlConfiguration = c;
    }
}
