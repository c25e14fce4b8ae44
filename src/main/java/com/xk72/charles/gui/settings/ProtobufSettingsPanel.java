package com.xk72.charles.gui.settings;

/** Protobuf descriptor settings: the registry of descriptor files and the descriptor cache. */
public class ProtobufSettingsPanel {
    /** The registry and caching pages, for a SettingsDialog. */
    public SettingsPanel[] getPanel() {
        // Array order is tab order: registry first, then caching. Each call builds fresh pages.
        return new SettingsPanel[]{createPanel(), new ProtobufSettingsPanel$CachingPanel()};
    }

    /** The registry page alone. */
    public SettingsPanel createPanel() {
        return new ProtobufSettingsPanel$RegistryPanel();
    }
}
