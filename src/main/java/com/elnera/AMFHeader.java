package com.elnera;

public final class AMFHeader {

    private final String name;
    private final boolean required;
    private Object data;

    /**
     * The name is written with a 16-bit length, so it must encode to at most 65535 UTF-8 bytes.
     */
    public AMFHeader(String name, boolean required, Object data) {
        this.name = name;
        this.required = required;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return name;
    }
}
