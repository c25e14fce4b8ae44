package com.xk72.charles.gui.settings;

/** A settings value the user must correct; the field names where it was entered (may be null). */
public class SettingsException extends Exception {
    private final String field;

    public SettingsException(String message) {
        // No field: the message applies to the page as a whole.
        this(null, message);
    }

    public SettingsException(String field, String message) {
        super(message);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
