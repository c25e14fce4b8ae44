package com.xk72.charles.lib;

/**
 * Something that can be switched on and off.
 */
public interface Enableable {
    boolean isEnabled();

    void setEnabled(boolean enabled);
}
