package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A buffered input stream that reads lines and message heads, and takes bytes back with unread.
 * Lines are read as bytes; readLine() maps each byte to one char (ISO-8859-1), decodeLine turns
 * such a line into text of another charset.
 */
public class InputReader extends InputStream {

    private final InputStream in;
    private byte[] buf = new byte[8192];
    private int pos;
    private int count;
    private boolean readData;

    public InputReader(InputStream in) {
        this.in = in;
    }

    /** Whether any byte has come from the underlying stream yet. */
    public boolean hasReadData() {
        return readData;
    }

    private boolean fill() throws IOException {
        if (pos < count) {
            return true;
        }
        pos = 0;
        count = 0;
        int n;
        // A zero-length read is tried again so that it is not taken as the end.
        do {
            n = in.read(buf, 0, buf.length);
        } while (n == 0);
        if (n < 0) {
            return false;
        }
        count = n;
        readData = true;
        return true;
    }

    @Override
    public int read() throws IOException {
        return fill() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // A large read with nothing buffered goes straight to the caller's array, without a copy
        // through buf.
        if (pos >= count && len >= buf.length) {
            int n = in.read(b, off, len);
            if (n > 0) {
                readData = true;
            }
            return n;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && fill()) {
            // Skips only through buf, filling it as needed, so the skipped bytes are read from the
            // stream.
            int step = (int) Math.min(n - skipped, count - pos);
            pos += step;
            skipped += step;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Buffered bytes plus what the stream says is ready.
        return (count - pos) + in.available();
    }

    /**
     * Reads up to len bytes, stopping after the first '\n', which is kept. Returns the count, or
     * -1 at the end of the input.
     */
    public int readLine(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len && fill()) {
            byte c = buf[pos++];
            b[off + n++] = c;
            if (c == '\n') {
                break;
            }
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    /** The next line without its CRLF or LF, one char per byte; null at the end of the input. */
    public String readLine() throws IOException {
        // null only when nothing is left; a last line without LF still comes back from the end of
        // the loop.
        if (!fill()) {
            return null;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        while (fill()) {
            int start = pos;
            while (pos < count && buf[pos] != '\n') {
                pos++;
            }
            line.write(buf, start, pos - start);
            if (pos < count) {
                pos++;
                byte[] bytes = line.toByteArray();
                int len = bytes.length;
                // A CR is dropped only just before the LF; any other CR stays in the line.
                if (len > 0 && bytes[len - 1] == '\r') {
                    len--;
                }
                return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Puts bytes back so that they are read again next, before anything not yet read. */
    public void unread(byte[] b, int off, int len) {
        // Not enough room before pos: the unread bytes move to the end of a buffer at least as
        // big, leaving the free space in front. Example: pos 2, count 10, 5 bytes back: the 8
        // remaining go to 8184..8191 of 8192, then pos becomes 8179.
        if (len > pos) {
            int remaining = count - pos;
            byte[] bigger = new byte[Math.max(buf.length, remaining + len)];
            System.arraycopy(buf, pos, bigger, bigger.length - remaining, remaining);
            buf = bigger;
            count = bigger.length;
            pos = count - remaining;
        }
        pos -= len;
        System.arraycopy(b, off, buf, pos, len);
    }

    /** Reads an HTTP/1 request or response head. */
    public HttpFields readHeaders(boolean request) throws IOException {
        HttpFields fields = new HttpFields();
        fields.read(this, request);
        return fields;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /** A line read by readLine() as text in the given charset. */
    public static String decodeLine(String line, String charset) throws UnsupportedEncodingException {
        // Each char of such a line is one byte, so toBytes gives back the bytes as they were read.
        return new String(toBytes(line), charset);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
