package com.elnera;

import java.util.ArrayList;
import java.util.List;

/**
 * AMF包: 版本(0或3)、标头和消息体。
 */
public final class AMFMessage {

    /**
     * The version is written as a 16-bit field, as are the header and body counts. The lists are
     * returned live, so callers can edit them.
     */
    private int version;
    private final List<AMFHeader> headers = new ArrayList<>();
    private final List<AMFBody> bodies = new ArrayList<>();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void addHeader(AMFHeader header) {
        headers.add(header);
    }

    public List<AMFHeader> getHeaders() {
        return headers;
    }

    public void addBody(AMFBody body) {
        bodies.add(body);
    }

    public List<AMFBody> getBodies() {
        return bodies;
    }

    @Override
    public String toString() {
        return "AMF" + version + " " + headers + " " + bodies;
    }
}
