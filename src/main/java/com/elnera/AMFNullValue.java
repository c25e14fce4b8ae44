package com.elnera;

/**
 * This is written exactly like null: AMF0 marker 5, or AMF3 marker 0x01.
 */
public final class AMFNullValue implements AMFValue {

    @Override
    public String getType() {
        return "Null";
    }

    @Override
    public String toString() {
        return "null";
    }
}
