package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.io.InputReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * An HTTP/1 message head: the request or status line, then the header fields.
 */
public class HttpFields extends Fields {

    private String firstLine;

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    /** Token 0, 1 or 2 of the first line; the last token takes the rest of the line. */
    private String token(int index) {
        if (firstLine == null) {
            return null;
        }
        // At most three parts, so a reason phrase keeps its spaces: "HTTP/1.1 404 Not Found" gives
        // "HTTP/1.1", "404" and "Not Found". A run of spaces counts as one separator.
        String[] parts = firstLine.trim().split(" +", 3);
        return index < parts.length ? parts[index] : null;
    }

    public String getRequestMethod() {
        return token(0);
    }

    public String getRequestString() {
        return token(1);
    }

    public String getRequestProtocolVersion() {
        return token(2);
    }

    public String getResponseProtocolVersion() {
        return token(0);
    }

    /**
     * Sets the request line. With absolute true the request target is the full URL, as sent to a
     * proxy; the port is left out when it is -1.
     */
    public void setRequestFields(String method, String protocol, String host, int port, String file,
                                 String protocolVersion, boolean absolute) {
        // A null or empty path becomes "/".
        String target = file == null || file.isEmpty() ? "/" : file;
        if (absolute) {
            target = protocol + "://" + host + (port == -1 ? "" : ":" + port) + target;
        }
        firstLine = method + " " + target + " " + (protocolVersion == null ? "HTTP/1.1" : protocolVersion);
    }

    /** The status code, or -1 when the first line holds none. */
    public int getResponseStatus() {
        String code = token(1);
        if (code != null) {
            try {
                // A non-numeric token, as in a request line, gives -1.
                return Integer.parseInt(code);
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return -1;
    }

    /** The reason phrase, or null when the status line has none. */
    public String getResponseStatusDescription() throws ProxyException {
        // Throws rather than returning null, so null means only a valid status line with no
        // phrase.
        if (firstLine == null || getResponseStatus() == -1) {
            throw new ProxyException("无效的HTTP状态行: " + firstLine);
        }
        return token(2);
    }

    public void setResponseStatus(int status, String description) {
        // Keeps the version of an existing status line; after a request line or none, HTTP/1.1. A
        // null description leaves no trailing space, as in "HTTP/1.1 204".
        String version = firstLine != null && firstLine.startsWith("HTTP/") ? token(0) : "HTTP/1.1";
        firstLine = version + " " + status + (description == null ? "" : " " + description);
    }

    /**
     * Reads a head: the first line, then fields up to the empty line. Folded continuation lines
     * are joined to the field before them. EOFException when the input ends before the first line.
     */
    public void read(InputReader in, boolean request) throws IOException {
        String line = in.readLine();
        // a stray empty line between messages is skipped (RFC 7230 3.5)
        while (line != null && line.isEmpty() && readsFirstLine()) {
            line = in.readLine();
        }
        // Null also when nothing but empty lines came.
        if (line == null) {
            throw new EOFException();
        }
        if (readsFirstLine()) {
            checkFirstLine(line, request);
            firstLine = line;
            line = in.readLine();
        }
        while (line != null && !line.isEmpty()) {
            // an HTTP/2 pseudo-header name starts with ':'
            int colon = line.indexOf(':', line.startsWith(":") ? 1 : 0);
            // A line starting with a space or tab continues the last field, joined with one space;
            // before any field it is parsed as a field line. The line cannot be empty here.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && getFieldCount() > 0) {
                int last = getFieldCount() - 1;
                setField(last, getFieldName(last), getFieldValue(last) + " " + line.trim());
            } else if (colon > 0) {
                addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            } else {
                // No colon, or no name before it.
                throw new IOException("无效的HTTP头行: " + line);
            }
            line = in.readLine();
        }
    }

    /**
     * Subclasses return false for a head with no first line; read then takes fields from the very
     * first line, and writeTo leaves it out.
     */
    protected boolean readsFirstLine() {
        return true;
    }

    private static void checkFirstLine(String line, boolean request) throws IOException {
        if (request) {
            // A request line needs at least one character before its first space; a response line
            // must start with "HTTP/".
            if (line.indexOf(' ') <= 0) {
                throw new IOException("无效的HTTP请求: " + line);
            }
        } else if (!line.startsWith("HTTP/")) {
            throw new IOException("无效的HTTP响应: " + line);
        }
    }

    @Override
    protected void writeTo(ByteArrayOutputStream out) {
        // an HTTP/2 head has no first line: its pseudo-headers stand for it
        if (firstLine != null && readsFirstLine()) {
            writeLine(out, firstLine);
        }
        super.writeTo(out);
    }

    @Override
    public HttpFields clone() {
        return (HttpFields) super.clone();
    }
}
