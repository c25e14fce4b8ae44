package com.xk72.charles.gui.settings;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;

/** Recording settings: limits, and the locations left out of the recording, as tabs. */
public class RecordingSettingsPanel extends TabbedSettingsPanel implements ImportExportPanel<RecordingConfiguration> {
    public RecordingSettingsPanel() {
        super("录制设置");
        setPages(new RecordingSettingsPanel$LimitsPanel(this), new ExcludePanel(this));
    }

    @Override
    public RecordingConfiguration getExportConfiguration() {
        RecordingConfiguration config = new RecordingConfiguration();
        for (SettingsPanel page : pages) {
            ((RecordingSettingsPanel$AbstractRecordingSettingsPanel) page).getPanelConfiguration(config);
        }
        return config;
    }

    @Override
    public void setImportedConfiguration(RecordingConfiguration config) {
        for (SettingsPanel page : pages) {
            ((RecordingSettingsPanel$AbstractRecordingSettingsPanel) page).setImportedConfiguration(config);
        }
    }

    /** Locations whose traffic passes through the proxy without being recorded. */
    static class ExcludePanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
        private final LocationsTableHelper locations = new LocationsTableHelper();

        ExcludePanel(RecordingSettingsPanel owner) {
            super(owner, "排除");
            setHelp("与这些位置匹配的请求不会被记录, 但仍通过代理.");
            add(FormUtils.createBlurb("不记录与以下位置匹配的请求."));
            locations.addTo(this);
        }

        @Override
        protected void getPanelConfiguration(RecordingConfiguration config) {
            config.setIgnoreHosts(new LocationPatternConfiguration(locations.getTableModel().getRows()));
        }

        @Override
        protected void setPanelConfiguration(RecordingConfiguration config) {
            locations.getTableModel().setRows(copyPatterns(config.getIgnoreHosts().getLocationPatterns()));
        }
    }
}
