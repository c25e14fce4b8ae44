package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** All preferences, saved as one XML file. Sections missing from an older file are made by init(). */
@XStreamAlias("configuration")
public class CharlesConfiguration implements Configuration {
    private static final Logger LOG = Logger.getLogger(CharlesConfiguration.class.getName());

    private RegistrationConfiguration registrationConfiguration;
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
    private ToolConfiguration toolConfiguration;
    private RemoteControlConfiguration remoteControlConfiguration;

    /**
     * Makes every section for a fresh object. Loading from XML skips this constructor, so a loader
     * must call init() itself, as readExport does.
     */
    public CharlesConfiguration() {
        init();
    }

    @Override
    public void init() {
        // Only null sections are replaced, so loaded values are kept and init() can run more than
        // once.
        if (registrationConfiguration == null) registrationConfiguration = new RegistrationConfiguration();
        if (startupConfiguration == null) startupConfiguration = new StartupConfiguration();
        if (proxyConfiguration == null) proxyConfiguration = new ProxyConfiguration();
        if (externalProxyConfiguration == null) externalProxyConfiguration = new ExternalProxyConfiguration();
        if (accessControlConfiguration == null) accessControlConfiguration = new AccessControlConfiguration();
        if (recordingConfiguration == null) recordingConfiguration = new RecordingConfiguration();
        if (focusConfiguration == null) focusConfiguration = new FocusConfiguration();
        if (throttlingConfiguration == null) throttlingConfiguration = new ThrottlingConfiguration();
        if (categoryConfiguration == null) categoryConfiguration = new CategoryConfiguration();
        if (clientSSLCertificatesConfiguration == null) clientSSLCertificatesConfiguration = new ClientSSLCertificatesConfiguration();
        if (protobufConfiguration == null) protobufConfiguration = new ProtobufConfiguration();
        if (gistIntegrationConfiguration == null) gistIntegrationConfiguration = new GistIntegrationConfiguration();
        if (userInterfaceConfiguration == null) userInterfaceConfiguration = new UserInterfaceConfiguration();
        if (toolConfiguration == null) toolConfiguration = new ToolConfiguration();
        if (remoteControlConfiguration == null) remoteControlConfiguration = new RemoteControlConfiguration();
        // After creating the sections, each one fills in its own missing parts. A new section must
        // be created above and also added to this array, or its init() never runs.
        for (Configuration section : new Configuration[]{registrationConfiguration, startupConfiguration, proxyConfiguration,
                externalProxyConfiguration, accessControlConfiguration, recordingConfiguration, focusConfiguration,
                throttlingConfiguration, categoryConfiguration, clientSSLCertificatesConfiguration, protobufConfiguration,
                gistIntegrationConfiguration, userInterfaceConfiguration, toolConfiguration, remoteControlConfiguration}) {
            section.init();
        }
    }

    /** Takes over the settings of the old flat charles.properties file. */
    public void loadLegacyProperties(Properties properties) {
        // A malformed port is logged and skipped, and the remaining legacy settings are still
        // read.
        try {
            String port = properties.getProperty("proxy.port");
            if (port != null) {
                // Trimmed, so "8888 " reads as 8888. The value is not range-checked here.
                proxyConfiguration.setPort(Integer.parseInt(port.trim()));
            }
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING, "旧配置中的端口无效", e);
        }
        // The key is copied only when a name exists. A name with no key sets the key to null.
        if (properties.getProperty("registration.name") != null) {
            registrationConfiguration.setName(properties.getProperty("registration.name"));
            registrationConfiguration.setKey(properties.getProperty("registration.key"));
        }
        if (properties.getProperty("startup.checkUpdates") != null) {
            // Anything other than "true" (in any case) gives false.
            startupConfiguration.setCheckUpdates(Boolean.parseBoolean(properties.getProperty("startup.checkUpdates")));
        }
    }

    /**
     * Getters return non-null only after init(), which the constructor runs but XML loading does
     * not.
     */
    public RegistrationConfiguration getRegistrationConfiguration() {
        return registrationConfiguration;
    }

    public StartupConfiguration getStartupConfiguration() {
        return startupConfiguration;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public ExternalProxyConfiguration getExternalProxyConfiguration() {
        return externalProxyConfiguration;
    }

    public AccessControlConfiguration getAccessControlConfiguration() {
        return accessControlConfiguration;
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public FocusConfiguration getFocusConfiguration() {
        return focusConfiguration;
    }

    public ThrottlingConfiguration getThrottlingConfiguration() {
        return throttlingConfiguration;
    }

    public CategoryConfiguration getCategoryConfiguration() {
        return categoryConfiguration;
    }

    public ClientSSLCertificatesConfiguration getClientSSLCertificatesConfiguration() {
        return clientSSLCertificatesConfiguration;
    }

    public ProtobufConfiguration getProtobufConfiguration() {
        return protobufConfiguration;
    }

    public GistIntegrationConfiguration getGistIntegrationConfiguration() {
        return gistIntegrationConfiguration;
    }

    public UserInterfaceConfiguration getUserInterfaceConfiguration() {
        return userInterfaceConfiguration;
    }

    public ToolConfiguration getToolConfiguration() {
        return toolConfiguration;
    }

    public RemoteControlConfiguration getRemoteControlConfiguration() {
        return remoteControlConfiguration;
    }
}
