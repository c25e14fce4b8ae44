package com.elnera;

/**
 * Holds no data. The deserializer creates it for marker 13 without reading any bytes.
 */
public final class AMFScriptObject implements AMFValue {

    @Override
    public final String getType() {
        return "操作脚本对象";
    }

}
