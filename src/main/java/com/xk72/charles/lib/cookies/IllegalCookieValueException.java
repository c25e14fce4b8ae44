package com.xk72.charles.lib.cookies;

/**
 * Unchecked; it carries the refused value.
 */
public class IllegalCookieValueException extends IllegalArgumentException {

    private final String value;

    public IllegalCookieValueException(String value, String message) {
        // For example, message "Bad" with value x gives: Bad: "x".
        super(message + ": \"" + value + "\"");
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
