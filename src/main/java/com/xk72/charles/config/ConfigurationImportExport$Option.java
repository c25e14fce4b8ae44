package com.xk72.charles.config;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** One section that can be exported and imported; its display name is its settings page title. */
public class ConfigurationImportExport$Option<T extends Configuration> {
    private final String displayName;
    /**
     * Reads the section from the live configuration. After init() this is never null.
     */
    private final Function<CharlesConfiguration, T> inConfiguration;
    /**
     * Reads the section from an export, where null means the section was left out.
     */
    private final Function<ConfigurationImportExport$CharlesExport, T> inExport;
    /**
     * Package-private through set(), so only this package fills exports.
     */
    private final BiConsumer<ConfigurationImportExport$CharlesExport, T> toExport;

    ConfigurationImportExport$Option(String displayName, Function<CharlesConfiguration, T> inConfiguration,
                                     Function<ConfigurationImportExport$CharlesExport, T> inExport,
                                     BiConsumer<ConfigurationImportExport$CharlesExport, T> toExport) {
        this.displayName = displayName;
        this.inConfiguration = inConfiguration;
        this.inExport = inExport;
        this.toExport = toExport;
    }

    public String getDisplayName() {
        return displayName;
    }

    public T get(CharlesConfiguration configuration) {
        return inConfiguration.apply(configuration);
    }

    public T get(ConfigurationImportExport$CharlesExport export) {
        return inExport.apply(export);
    }

    void set(ConfigurationImportExport$CharlesExport export, T value) {
        toExport.accept(export, value);
    }

    @Override
    public String toString() {
        // getOption compares titles against this display name.
        return displayName;
    }
}
