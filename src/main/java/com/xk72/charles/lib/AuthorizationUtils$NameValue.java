package com.xk72.charles.lib;

/**
 * One auth parameter, with quotes and backslash escapes already removed; toString() does not quote
 * the value again.
 */
public class AuthorizationUtils$NameValue {

    private final String name;
    private final String value;

    public AuthorizationUtils$NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
