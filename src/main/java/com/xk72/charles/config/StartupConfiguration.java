package com.xk72.charles.config;

import java.util.Date;
import java.util.logging.Level;

public class StartupConfiguration extends AbstractConfiguration {
    private boolean newSession = true;
    private boolean throttling;
    private boolean checkUpdates = true;
    private Date lastCheckUpdates;
    private String currentProfile;
    /** Kept as the level's name: java.util.logging.Level cannot be written field by field. */
    private String loggingLevel;
    private boolean fullscreen;

    public boolean isNewSession() {
        return newSession;
    }

    public void setNewSession(boolean newSession) {
        this.newSession = newSession;
    }

    public boolean isThrottling() {
        return throttling;
    }

    public void setThrottling(boolean throttling) {
        this.throttling = throttling;
    }

    public boolean isCheckUpdates() {
        return checkUpdates;
    }

    public void setCheckUpdates(boolean checkUpdates) {
        this.checkUpdates = checkUpdates;
    }

    public Date getLastCheckUpdates() {
        return lastCheckUpdates;
    }

    public void setLastCheckUpdates(Date lastCheckUpdates) {
        this.lastCheckUpdates = lastCheckUpdates;
    }

    public String getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(String currentProfile) {
        this.currentProfile = currentProfile;
    }

    public Level getLoggingLevel() {
        // An unset value gives null, and so does a name Level.parse rejects; Level.parse also
        // accepts numeric strings such as "800".
        try {
            return loggingLevel == null ? null : Level.parse(loggingLevel);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setLoggingLevel(Level level) {
        // Read back through the parser, so an unparsable stored name is reported as a null old
        // value.
        Level old = getLoggingLevel();
        // A custom level whose name Level.parse cannot resolve later reads back as null.
        this.loggingLevel = level == null ? null : level.getName();
        firePropertyChange("loggingLevel", old, level);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }
}
