package com.xk72.charles.config;

import com.xk72.util.XmlSerializer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Moves chosen preference sections between the live configuration and export/profile files. */
public final class ConfigurationImportExport {
    private static final Logger LOG = Logger.getLogger(ConfigurationImportExport.class.getName());
    private static final ConfigurationImportExport INSTANCE = new ConfigurationImportExport();

    /**
     * The order here is the order used by getOptions, sectionsIn and a full-file import. There is
     * no registration entry, so registration is never exported or imported. Each display name must
     * equal its settings page title, or getOption cannot find it.
     */
    private final ConfigurationImportExport$Option<?>[] options = {
            new ConfigurationImportExport$Option<>("代理设置", CharlesConfiguration::getProxyConfiguration,
                    ConfigurationImportExport$CharlesExport::getProxyConfiguration, ConfigurationImportExport$CharlesExport::setProxyConfiguration),
            new ConfigurationImportExport$Option<>("外部代理设置", CharlesConfiguration::getExternalProxyConfiguration,
                    ConfigurationImportExport$CharlesExport::getExternalProxyConfiguration, ConfigurationImportExport$CharlesExport::setExternalProxyConfiguration),
            new ConfigurationImportExport$Option<>("访问控制", CharlesConfiguration::getAccessControlConfiguration,
                    ConfigurationImportExport$CharlesExport::getAccessControlConfiguration, ConfigurationImportExport$CharlesExport::setAccessControlConfiguration),
            new ConfigurationImportExport$Option<>("录制设置", CharlesConfiguration::getRecordingConfiguration,
                    ConfigurationImportExport$CharlesExport::getRecordingConfiguration, ConfigurationImportExport$CharlesExport::setRecordingConfiguration),
            new ConfigurationImportExport$Option<>("焦点", CharlesConfiguration::getFocusConfiguration,
                    ConfigurationImportExport$CharlesExport::getFocusConfiguration, ConfigurationImportExport$CharlesExport::setFocusConfiguration),
            new ConfigurationImportExport$Option<>("节流设置", CharlesConfiguration::getThrottlingConfiguration,
                    ConfigurationImportExport$CharlesExport::getThrottlingConfiguration, ConfigurationImportExport$CharlesExport::setThrottlingConfiguration),
            new ConfigurationImportExport$Option<>("突出显示规则", CharlesConfiguration::getCategoryConfiguration,
                    ConfigurationImportExport$CharlesExport::getCategoryConfiguration, ConfigurationImportExport$CharlesExport::setCategoryConfiguration),
            new ConfigurationImportExport$Option<>("客户端SSL证书", CharlesConfiguration::getClientSSLCertificatesConfiguration,
                    ConfigurationImportExport$CharlesExport::getClientSSLCertificatesConfiguration, ConfigurationImportExport$CharlesExport::setClientSSLCertificatesConfiguration),
            new ConfigurationImportExport$Option<>("Protobuf", CharlesConfiguration::getProtobufConfiguration,
                    ConfigurationImportExport$CharlesExport::getProtobufConfiguration, ConfigurationImportExport$CharlesExport::setProtobufConfiguration),
            new ConfigurationImportExport$Option<>("工具", CharlesConfiguration::getToolConfiguration,
                    ConfigurationImportExport$CharlesExport::getToolConfiguration, ConfigurationImportExport$CharlesExport::setToolConfiguration),
            new ConfigurationImportExport$Option<>("启动", CharlesConfiguration::getStartupConfiguration,
                    ConfigurationImportExport$CharlesExport::getStartupConfiguration, ConfigurationImportExport$CharlesExport::setStartupConfiguration),
            new ConfigurationImportExport$Option<>("用户界面", CharlesConfiguration::getUserInterfaceConfiguration,
                    ConfigurationImportExport$CharlesExport::getUserInterfaceConfiguration, ConfigurationImportExport$CharlesExport::setUserInterfaceConfiguration),
            new ConfigurationImportExport$Option<>("发布", CharlesConfiguration::getGistIntegrationConfiguration,
                    ConfigurationImportExport$CharlesExport::getGistIntegrationConfiguration, ConfigurationImportExport$CharlesExport::setGistIntegrationConfiguration),
            new ConfigurationImportExport$Option<>("远程控制", CharlesConfiguration::getRemoteControlConfiguration,
                    ConfigurationImportExport$CharlesExport::getRemoteControlConfiguration, ConfigurationImportExport$CharlesExport::setRemoteControlConfiguration),
    };

    private ConfigurationImportExport() {
    }

    public static ConfigurationImportExport getInstance() {
        return INSTANCE;
    }

    public ConfigurationImportExport$Option<?>[] getOptions() {
        // Returns a copy, so callers cannot reorder or replace entries in the shared table.
        return options.clone();
    }

    /** The section whose display name is the given settings page title, or null. */
    public ConfigurationImportExport$Option<? extends Configuration> getOption(String title) {
        for (ConfigurationImportExport$Option<?> option : options) {
            // Exact, case-sensitive match. If two titles were equal, the first would win.
            if (option.getDisplayName().equals(title)) {
                return option;
            }
        }
        return null;
    }

    /** The sections the export holds. */
    public List<ConfigurationImportExport$Option<?>> sectionsIn(ConfigurationImportExport$CharlesExport export) {
        List<ConfigurationImportExport$Option<?>> result = new ArrayList<>();
        for (ConfigurationImportExport$Option<?> option : options) {
            // A section counts as present only when the export holds it as a non-null value.
            if (option.get(export) != null) {
                result.add(option);
            }
        }
        return result;
    }

    /** Reads an export file; a whole preferences file is also accepted and read as a full export. */
    public ConfigurationImportExport$CharlesExport readExport(File file) throws FileNotFoundException {
        Object value;
        try {
            value = XmlSerializer.read(file);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Any other read error becomes a FileNotFoundException with the cause attached, so
            // callers handle a single exception type.
            throw notReadable(file, e);
        }
        if (value instanceof ConfigurationImportExport$CharlesExport) {
            return (ConfigurationImportExport$CharlesExport) value;
        }
        // A whole preferences file. init() runs first so missing sections exist, then every option
        // is copied, giving an export that holds all sections.
        if (value instanceof CharlesConfiguration) {
            CharlesConfiguration configuration = (CharlesConfiguration) value;
            configuration.init();
            ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
            populateExport(configuration, export, List.of(options));
            return export;
        }
        // Any other object type, including null, is rejected.
        throw notReadable(file, null);
    }

    private static FileNotFoundException notReadable(File file, Exception cause) {
        FileNotFoundException e = new FileNotFoundException("不是有效的配置文件: " + file);
        // Allowed because the message-only constructor leaves the cause unset. A null cause is
        // stored as null.
        e.initCause(cause);
        return e;
    }

    public static boolean writeExport(ConfigurationImportExport$CharlesExport export, File file) {
        try {
            XmlSerializer.write(file, export);
            return true;
        } catch (IOException e) {
            // Failures are logged and reported through the false result; nothing is thrown.
            LOG.log(Level.WARNING, "无法导出配置: " + e, e);
            return false;
        }
    }

    /** Puts the chosen sections of the live configuration into the export. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void populateExport(CharlesConfiguration configuration, ConfigurationImportExport$CharlesExport export,
                                      Collection<? extends ConfigurationImportExport$Option<?>> sections) {
        // Uses the raw type because the wildcard types of get and set cannot be matched. Both
        // calls use the same option, so the types agree.
        for (ConfigurationImportExport$Option option : sections) {
            // Stores the live section object, not a copy.
            option.set(export, option.get(configuration));
        }
    }

    /**
     * Copies the chosen sections of the export into the live configuration. The section objects
     * stay the same, so listeners on them keep working; each tool's settings are set one by one
     * so the tool hears of the change.
     */
    public static void importConfiguration(ConfigurationImportExport$CharlesExport export, CharlesConfiguration configuration,
                                           Collection<? extends ConfigurationImportExport$Option<?>> sections) {
        for (ConfigurationImportExport$Option<?> option : sections) {
            Configuration source = option.get(export);
            // Sections absent from the file are skipped, and the live ones stay untouched.
            if (source == null) {
                continue;
            }
            // Fills defaults in the incoming section first, so null lists are not copied over live
            // ones.
            source.init();
            Configuration target = option.get(configuration);
            // Only tools present in the file are set. Tools missing from it keep their live
            // settings.
            if (target instanceof ToolConfiguration) {
                for (Map.Entry<String, Configuration> entry : ((ToolConfiguration) source).getConfigs().entrySet()) {
                    ((ToolConfiguration) target).setConfig(entry.getKey(), entry.getValue());
                }
            } else {
                // Copies field references, not deep copies, so afterwards the live section shares
                // lists with the export. No property change events fire.
                copyFields(source, target);
            }
        }
    }

    private static void copyFields(Object source, Object target) {
        // Walks up to Object, so fields declared in superclasses are copied too.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Transient fields are skipped, so the target keeps its own PropertyChangeSupport
                // and listeners.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // Source must be an instance of every class walked. That holds when both
                    // objects come from the same option; otherwise Field.get throws
                    // IllegalArgumentException.
                    field.set(target, field.get(source));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
