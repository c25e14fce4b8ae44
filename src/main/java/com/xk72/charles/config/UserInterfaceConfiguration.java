package com.xk72.charles.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserInterfaceConfiguration extends AbstractConfiguration {
    private boolean promptToSaveSessions = true;
    private boolean promptToClearSession = true;
    private boolean autoScroll;
    private boolean sequenceFocused;
    private boolean lineWrap = true;
    private boolean showLineNumbers;
    /** 0 places the sequence details below the table, 1 beside it. */
    private int sessionNavSequenceLayout;
    private int sessionNavStructureLayout = 1;
    /** Free-form UI state (divider positions, filters ...) by key. */
    private Map<String, String> properties = new HashMap<>();
    /** Keys of the one-time warnings the user has dismissed. */
    private Set<String> warned = new HashSet<>();

    @Override
    public void init() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        if (warned == null) {
            warned = new HashSet<>();
        }
    }

    public boolean isPromptToSaveSessions() {
        return promptToSaveSessions;
    }

    public void setPromptToSaveSessions(boolean promptToSaveSessions) {
        this.promptToSaveSessions = promptToSaveSessions;
    }

    public boolean isPromptToClearSession() {
        return promptToClearSession;
    }

    public void setPromptToClearSession(boolean promptToClearSession) {
        this.promptToClearSession = promptToClearSession;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        boolean old = this.autoScroll;
        this.autoScroll = autoScroll;
        firePropertyChange("autoScroll", old, autoScroll);
    }

    public boolean isSequenceFocused() {
        return sequenceFocused;
    }

    public void setSequenceFocused(boolean sequenceFocused) {
        this.sequenceFocused = sequenceFocused;
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
    }

    public int getSessionNavSequenceLayout() {
        return sessionNavSequenceLayout;
    }

    public void setSessionNavSequenceLayout(int layout) {
        int old = this.sessionNavSequenceLayout;
        this.sessionNavSequenceLayout = layout;
        firePropertyChange("sessionNavSequenceLayout", old, layout);
    }

    public int getSessionNavStructureLayout() {
        return sessionNavStructureLayout;
    }

    public void setSessionNavStructureLayout(int layout) {
        int old = this.sessionNavStructureLayout;
        this.sessionNavStructureLayout = layout;
        firePropertyChange("sessionNavStructureLayout", old, layout);
    }

    public String getStringProperty(String key, String defaultValue) {
        String value = properties.get(key);
        return value != null ? value : defaultValue;
    }

    public void setStringProperty(String key, String value) {
        // A null value removes the key instead of storing null; old is whatever the map held, or
        // null if the key was absent.
        String old = value == null ? properties.remove(key) : properties.put(key, value);
        // The key itself is the event name, so a key such as "autoScroll" fires the same name as
        // the setter of that field.
        firePropertyChange(key, old, value);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = properties.get(key);
        // parseBoolean gives false for any text other than "true" in any case, so a corrupt value
        // reads as false rather than as the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void setBooleanProperty(String key, boolean value) {
        // Stored as "true" or "false", which getBooleanProperty reads back.
        setStringProperty(key, String.valueOf(value));
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            String value = properties.get(key);
            // An unparsable value such as "12px" falls back to the default instead of throwing.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setIntProperty(String key, int value) {
        setStringProperty(key, String.valueOf(value));
    }

    public boolean alreadyWarned(String key) {
        return warned.contains(key);
    }

    /** Records (true) or forgets (false) that the warning named by key was shown and dismissed. */
    public void changeWarned(String key, boolean value) {
        // Set semantics: adding a key twice or removing an absent one changes nothing, and no
        // event is fired either way.
        if (value) {
            warned.add(key);
        } else {
            warned.remove(key);
        }
    }

    /** Makes every dismissed warning show again. */
    public void resetWarnings() {
        warned.clear();
    }
}
