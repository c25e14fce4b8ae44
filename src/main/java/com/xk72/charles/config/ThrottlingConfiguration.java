package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

public class ThrottlingConfiguration extends AbstractConfiguration {
    /**
     * Index 5 is the 3G preset used as the default setting, so inserting or reordering entries
     * changes that default. Speeds are in kbps, so 2 Mbps is 2048 (2 × 1024).
     */
    public static final ThrottlingConfiguration$PermanentThrottlePreset[] PRESETS = {
            new ThrottlingConfiguration$PermanentThrottlePreset("56 kbps Modem", 55.6, 33.6, 200, 576),
            new ThrottlingConfiguration$PermanentThrottlePreset("256 kbps ISDN/DSL", 256, 256, 120, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("512 kbps ISDN/DSL", 512, 512, 100, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("2 Mbps ADSL", 2048, 512, 50, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("8 Mbps ADSL2", 8192, 1024, 40, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("3G", 1536, 768, 150, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("4G", 12288, 5120, 60, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("32 Mbps Fibre", 32768, 5120, 15, 1500),
            new ThrottlingConfiguration$PermanentThrottlePreset("100 Mbps Fibre", 102400, 20480, 5, 1500),
    };

    /** The conditions applied while throttling is on; the 3G preset's values until changed. */
    private ThrottlingConfiguration$ThrottleSetting setting = copyOf(PRESETS[5]);
    private List<ThrottlingConfiguration$ThrottlePreset> presets = new ArrayList<>();

    @Override
    public void init() {
        if (setting == null) {
            // A copy, not the preset itself, so editing the setting never changes PRESETS[5].
            setting = copyOf(PRESETS[5]);
        }
        if (presets == null) {
            presets = new ArrayList<>();
        }
    }

    /**
     * Copies all ten fields: the constructor takes four and the rest are set one by one, so a
     * field added to ThrottleSetting has to be added here too.
     */
    private static ThrottlingConfiguration$ThrottleSetting copyOf(ThrottlingConfiguration$ThrottleSetting s) {
        ThrottlingConfiguration$ThrottleSetting c = new ThrottlingConfiguration$ThrottleSetting(s.getBandwidthDown(), s.getBandwidthUp(), s.getLatency(), s.getMtu());
        c.setUtilisationDown(s.getUtilisationDown());
        c.setUtilisationUp(s.getUtilisationUp());
        c.setReliability(s.getReliability());
        c.setStability(s.getStability());
        c.setLowQuality(s.getLowQuality());
        c.setHighQuality(s.getHighQuality());
        return c;
    }

    public ThrottlingConfiguration$ThrottleSetting getSetting() {
        return setting;
    }

    public void setSetting(ThrottlingConfiguration$ThrottleSetting setting) {
        ThrottlingConfiguration$ThrottleSetting old = this.setting;
        // Not copied: later edits to the passed object change the current setting without firing
        // an event.
        this.setting = setting;
        firePropertyChange("setting", old, setting);
    }

    /** The user's own presets, after the built-in ones. */
    public List<ThrottlingConfiguration$ThrottlePreset> getPresets() {
        return presets;
    }

    public void setPresets(List<ThrottlingConfiguration$ThrottlePreset> presets) {
        // Stored as given, not copied; a null list stays null until init runs.
        this.presets = presets;
    }
}
