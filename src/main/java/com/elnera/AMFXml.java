package com.elnera;

/**
 * Unlike AMFString, the XML text can be replaced in place through setValue.
 */
public final class AMFXml implements AMFValue {

    private String value;

    public AMFXml(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getType() {
        return "XML";
    }

    @Override
    public String toString() {
        return value;
    }
}
