package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.AbstractEnabledToolConfiguration;

/** Auto Save settings: where, how often (minutes) and in which format the session is saved. */
public class AutoSaveConfiguration extends AbstractEnabledToolConfiguration {
    /**
     * Empty by default.
     */
    private String savePath = "";
    /**
     * In minutes. The setter does not check the value, so zero or negative values are kept as
     * given.
     */
    private int savePeriod = 15;
    private boolean startOnMultiple;
    private boolean enableOnStartup;
    private String exporter;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getSavePeriod() {
        return savePeriod;
    }

    public void setSavePeriod(int savePeriod) {
        this.savePeriod = savePeriod;
    }

    public boolean isStartOnMultiple() {
        return startOnMultiple;
    }

    public void setStartOnMultiple(boolean startOnMultiple) {
        this.startOnMultiple = startOnMultiple;
    }

    public boolean isEnableOnStartup() {
        return enableOnStartup;
    }

    public void setEnableOnStartup(boolean enableOnStartup) {
        this.enableOnStartup = enableOnStartup;
    }

    /** The key of an ExporterOption; null means the native session format. */
    public String getExporter() {
        return exporter;
    }

    public void setExporter(String exporter) {
        this.exporter = exporter;
    }
}
