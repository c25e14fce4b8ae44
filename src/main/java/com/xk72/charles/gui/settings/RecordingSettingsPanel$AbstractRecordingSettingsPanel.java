package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;

/** A page of the recording settings; each page shows and writes its own part of the section. */
abstract class RecordingSettingsPanel$AbstractRecordingSettingsPanel extends AbstractImportExportSettingsPanel<RecordingConfiguration> {
    RecordingSettingsPanel$AbstractRecordingSettingsPanel(RecordingSettingsPanel owner, String title) {
        super(title);
    }

    @Override
    protected RecordingConfiguration getConfiguration() {
        // The shared recording section, which every page of this kind reads and writes.
        return ctx.getConfiguration().getRecordingConfiguration();
    }

    @Override
    protected RecordingConfiguration newConfiguration() {
        // A fresh section with default values, apart from the live one.
        return new RecordingConfiguration();
    }
}
