package com.xk72.charles.gui.settings;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;

/** Recording settings: limits, and the locations recorded and left out of the recording, as tabs. */
public class RecordingSettingsPanel extends TabbedSettingsPanel implements ImportExportPanel<RecordingConfiguration> {
    public RecordingSettingsPanel() {
        super("录制设置");
        // Every page must be an AbstractRecordingSettingsPanel, because the loops below cast each
        // one to that type.
        setPages(new RecordingSettingsPanel$LimitsPanel(this), new LocationsPanel(this, true), new LocationsPanel(this, false));
    }

    @Override
    public RecordingConfiguration getExportConfiguration() {
        RecordingConfiguration config = new RecordingConfiguration();
        // Each page fills only its own part, so together they build the whole exported section.
        for (SettingsPanel page : pages) {
            ((RecordingSettingsPanel$AbstractRecordingSettingsPanel) page).getPanelConfiguration(config);
        }
        return config;
    }

    @Override
    public void setImportedConfiguration(RecordingConfiguration config) {
        // Every page gets the same object and takes its own part from it.
        for (SettingsPanel page : pages) {
            ((RecordingSettingsPanel$AbstractRecordingSettingsPanel) page).setImportedConfiguration(config);
        }
    }

    /** Locations recorded only (include), or whose traffic passes through the proxy without being recorded (exclude). */
    static class LocationsPanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel {
        private final LocationsTableHelper locations = new LocationsTableHelper();
        private final boolean include;

        LocationsPanel(RecordingSettingsPanel owner, boolean include) {
            // The flag chooses the title, help, blurb and which host list is read and written.
            super(owner, include ? "包含" : "排除");
            this.include = include;
            setHelp(include ? "列表中有启用的位置时, 只记录与之匹配的请求; 排除列表仍然优先." : "与这些位置匹配的请求不会被记录, 但仍通过代理.");
            add(FormUtils.createBlurb(include ? "只记录与以下位置匹配的请求 (列表为空时记录全部)." : "不记录与以下位置匹配的请求."));
            locations.addTo(this);
        }

        @Override
        protected void getPanelConfiguration(RecordingConfiguration config) {
            // The table's rows replace the whole list, so an empty table writes an empty list.
            LocationPatternConfiguration patterns = new LocationPatternConfiguration(locations.getTableModel().getRows());
            if (include) {
                config.setIncludeHosts(patterns);
            } else {
                config.setIgnoreHosts(patterns);
            }
        }

        @Override
        protected void setPanelConfiguration(RecordingConfiguration config) {
            // Rows come from the list that matches this page's flag.
            locations.getTableModel().setRows((include ? config.getIncludeHosts() : config.getIgnoreHosts()).getLocationPatterns());
        }
    }
}
