package com.xk72.charles.tools;

import com.renleto.export.SessionExporter;

/**
 * One choice of format for the Auto Save tool: the exporter class, its label and its settings key.
 */
public final class ExporterOption {
    private final Class<? extends SessionExporter> exporterClass;
    private final String label;
    private final String key;

    public ExporterOption(Class<? extends SessionExporter> exporterClass, String label, String key) {
        // The key must not be null, because equals and hashCode dereference it.
        this.exporterClass = exporterClass;
        this.label = label;
        this.key = key;
    }

    public SessionExporter createExporter() {
        try {
            // The exporter class needs an accessible no-argument constructor. Any reflection
            // failure is rethrown as an unchecked IllegalStateException.
            return exporterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建导出器: " + exporterClass.getName(), e);
        }
    }

    public String getKey() {
        return key;
    }

    /** Equal by key, so the settings can select the saved choice among the combo's items. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ExporterOption && key.equals(((ExporterOption) o).key);
    }

    @Override
    public int hashCode() {
        // Hashes the key alone, to stay consistent with equals.
        return key.hashCode();
    }

    @Override
    public String toString() {
        // The label is the text a combo box shows for this item.
        return label;
    }
}
