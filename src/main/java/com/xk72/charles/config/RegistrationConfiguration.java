package com.xk72.charles.config;

/**
 * Both fields start null, and the setters store any value, null included.
 */
public class RegistrationConfiguration extends AbstractConfiguration {
    private String name;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
