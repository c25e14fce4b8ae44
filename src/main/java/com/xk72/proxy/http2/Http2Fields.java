package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;

/**
 * An HTTP/2 head: no first line; the request and status lines are the pseudo-header fields
 * (":method", ":scheme", ":authority", ":path", ":status"), which come before the others.
 */
public class Http2Fields extends HttpFields {

    @Override
    public String getRequestMethod() {
        // Falls back to the first-line parsing of HttpFields when the pseudo-header is absent.
        String method = getField(":method");
        return method != null ? method : super.getRequestMethod();
    }

    @Override
    public String getRequestString() {
        String path = getField(":path");
        return path != null ? path : super.getRequestString();
    }

    @Override
    public String getRequestProtocolVersion() {
        return "HTTP/2.0";
    }

    @Override
    public String getResponseProtocolVersion() {
        return "HTTP/2.0";
    }

    @Override
    public void setRequestFields(String method, String protocol, String host, int port, String file,
                                 String protocolVersion, boolean absolute) {
        // A port of -1 leaves the authority as the bare host. Otherwise host "h" and port 8443
        // give "h:8443". An empty or null file becomes "/".
        String[] pseudo = {":method", method, ":scheme", protocol,
                ":authority", port == -1 ? host : host + ":" + port,
                ":path", file == null || file.isEmpty() ? "/" : file};
        putPseudoFields(pseudo);
    }

    @Override
    public int getResponseStatus() {
        String status = getField(":status");
        if (status != null) {
            try {
                // An unparsable ":status" gives -1.
                return Integer.parseInt(status.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return super.getResponseStatus();
    }

    /** HTTP/2 has no reason phrase. */
    @Override
    public String getResponseStatusDescription() {
        return null;
    }

    @Override
    public void setResponseStatus(int status, String description) {
        putPseudoFields(new String[]{":status", String.valueOf(status)});
    }

    @Override
    public String getHost() {
        String authority = getField(":authority");
        return authority != null ? authority : super.getHost();
    }

    @Override
    public void setHost(String host) {
        // Writes ":authority" only when the head already has one. Otherwise it is Host handling as
        // in HTTP/1.
        if (getField(":authority") != null) {
            setField(":authority", host);
        } else {
            super.setHost(host);
        }
    }

    /** Replaces the given pseudo-headers (name, value pairs) and keeps them at the front. */
    private void putPseudoFields(String[] pairs) {
        // Rebuilds the list: every field is removed, the pairs are added first, then the old
        // fields in order, except those whose names match a pair, case ignored. pairs must hold an
        // even number of entries.
        int count = getFieldCount();
        String[] names = new String[count];
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = getFieldName(i);
            values[i] = getFieldValue(i);
        }
        for (int i = count - 1; i >= 0; i--) {
            removeField(i);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            addField(pairs[i], pairs[i + 1]);
        }
        for (int i = 0; i < count; i++) {
            boolean replaced = false;
            for (int j = 0; j < pairs.length; j += 2) {
                replaced |= pairs[j].equalsIgnoreCase(names[i]);
            }
            if (!replaced) {
                addField(names[i], values[i]);
            }
        }
    }

    /**
     * The request as HTTP/1.1 fields: no pseudo-headers, Host from ":authority", the cookies in one
     * field; the request line is the caller's to set.
     */
    public HttpFields toHttp1Request() {
        HttpFields fields = new HttpFields();
        String authority = getField(":authority");
        // An explicit Host field wins over ":authority".
        if (authority != null && getField("Host") == null) {
            fields.addField("Host", authority);
        }
        for (int i = 0; i < getFieldCount(); i++) {
            String name = getFieldName(i);
            // HTTP/2 may split cookies over several fields, while HTTP/1.1 wants one, so they are
            // joined through getCookies.
            if (!name.startsWith(":") && !name.equalsIgnoreCase("Cookie")) {
                fields.addField(name, getFieldValue(i));
            }
        }
        if (getCookies() != null) {
            fields.addField("Cookie", getCookies());
        }
        return fields;
    }

    @Override
    protected boolean readsFirstLine() {
        // An HTTP/2 head has no first line to parse.
        return false;
    }

    @Override
    public Http2Fields clone() {
        return (Http2Fields) super.clone();
    }
}
