package com.xk72.proxy.ssl;

import com.xk72.proxy.io.InputReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * One TLS configuration to try towards a server (null means the Java default), and the reading of
 * a client's ClientHello without consuming it.
 */
public final class SSLSnooper {
    private final String[] protocols;
    private final String[] cipherSuites;

    public SSLSnooper(String[] protocols, String[] cipherSuites) {
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
    }

    public String[] getProtocols() {
        return protocols;
    }

    public String[] getCipherSuites() {
        return cipherSuites;
    }

    @Override
    public String toString() {
        // A null array means the Java defaults.
        return "protocols=" + (protocols == null ? "默认" : Arrays.toString(protocols))
                + ", cipherSuites=" + (cipherSuites == null ? "默认" : Arrays.toString(cipherSuites));
    }

    /**
     * Reads the first TLS record from the client and puts it back, so the TLS handshake that follows
     * still sees it. Fails when the data is not a TLS handshake.
     */
    public static ClientHello parseClientHello(InputReader in) throws IOException {
        // Record header: type, two version bytes, two length bytes.
        byte[] head = new byte[5];
        int n = readFully(in, head, 0, 5);
        // 22 is the handshake record type; other data, or a short header, is put back unread
        // before failing.
        if (n < 5 || head[0] != 22) {
            in.unread(head, 0, n);
            // No bytes at all means the client closed before sending anything.
            if (n == 0) {
                throw new EOFException();
            }
            throw new IOException("不是TLS记录");
        }
        int length = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
        byte[] record = new byte[5 + length];
        System.arraycopy(head, 0, record, 0, 5);
        // At most 65535 body bytes are awaited; if input ends early, only what arrived is put back
        // and parsed.
        n = 5 + readFully(in, record, 5, length);
        in.unread(record, 0, n);
        return ClientHello.parse(record, 5, n - 5);
    }

    /**
     * Returns fewer than len bytes only at end of input.
     */
    private static int readFully(InputReader in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
