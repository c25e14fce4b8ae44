package com.elnera;

/**
 * Has no state; getType gives the display name, toString the literal undefined.
 */
public final class AMFUndefined implements AMFValue {

    @Override
    public String getType() {
        return "未定义";
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
