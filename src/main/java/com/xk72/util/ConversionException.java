package com.xk72.util;

/**
 * Checked exception carrying only a message.
 */
public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
