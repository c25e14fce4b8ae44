package com.elnera;

/**
 * An AMF string; toString gives the bare value with no quotes or type name.
 */
public final class AMFString {

    private final String value;

    public AMFString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
