package com.xk72.charles.lib.cookies;

/**
 * Cookie头中的一对 name=value; 值为 null 表示没有 '=' 的标志(如 Secure)。
 */
public class NameValue {

    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // An empty value prints as "name=", unlike null, which prints the name alone, so both
        // survive a parse round trip.
        return value == null ? name : name + "=" + value;
    }
}
