package com.xk72.proxy.ssl;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A TLS ClientHello as read from the wire: what the client offers.
 */
public final class ClientHello {
    /** A protocol version or cipher suite: its code and its JSSE name. */
    public static final class Value {
        public final int id;
        private final String name;

        Value(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final int[] SUITE_IDS = {0x1301, 0x1302, 0x1303, 0xC02B, 0xC02C, 0xC02F, 0xC030, 0xCCA9, 0xCCA8,
            0xC009, 0xC00A, 0xC013, 0xC014, 0x009C, 0x009D, 0x002F, 0x0035, 0x00FF};
    private static final String[] SUITE_NAMES = {"TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"};

    private Value protocolVersion;
    private byte[] sessionId;
    private Value[] cipherSuites;
    private String serverName;
    private List<String> alpnProtocols;
    private List<SSLExtension> extensions;

    /** Parses a ClientHello handshake message, starting at its handshake type byte. */
    public static ClientHello parse(byte[] data, int off, int len) {
        try {
            ByteBuffer b = ByteBuffer.wrap(data, off, len);
            if (b.get() != 1) {
                throw new IllegalArgumentException("不是TLS ClientHello");
            }
            b.position(b.position() + 3);
            ClientHello hello = new ClientHello();
            int version = b.getShort() & 0xFFFF;
            b.position(b.position() + 32);
            hello.sessionId = bytes(b, b.get() & 0xFF);
            Value[] suites = new Value[(b.getShort() & 0xFFFF) / 2];
            for (int i = 0; i < suites.length; i++) {
                suites[i] = suite(b.getShort() & 0xFFFF);
            }
            hello.cipherSuites = suites;
            b.position(b.position() + (b.get() & 0xFF));
            hello.extensions = b.remaining() >= 2 ? readExtensions(b) : Collections.emptyList();
            for (SSLExtension e : hello.extensions) {
                ByteBuffer x = ByteBuffer.wrap(e.getData());
                if (e.getType() == 0 && x.remaining() > 5) {
                    x.position(3);
                    hello.serverName = new String(bytes(x, x.getShort() & 0xFFFF), StandardCharsets.US_ASCII);
                } else if (e.getType() == 16 && x.remaining() > 2) {
                    x.getShort();
                    hello.alpnProtocols = new ArrayList<>();
                    while (x.hasRemaining()) {
                        hello.alpnProtocols.add(new String(bytes(x, x.get() & 0xFF), StandardCharsets.US_ASCII));
                    }
                } else if (e.getType() == 43 && x.hasRemaining()) {
                    for (int n = x.get() & 0xFF; n >= 2; n -= 2) {
                        int v = x.getShort() & 0xFFFF;
                        // GREASE values are of the form 0x?A?A
                        if ((v & 0x0F0F) != 0x0A0A && v > version) {
                            version = v;
                        }
                    }
                }
            }
            hello.protocolVersion = new Value(version, versionName(version));
            return hello;
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("TLS ClientHello不完整", e);
        }
    }

    /** The extensions block: a two-byte length, then type, length and data of each. */
    static List<SSLExtension> readExtensions(ByteBuffer b) {
        List<SSLExtension> list = new ArrayList<>();
        int end = b.position() + (b.getShort() & 0xFFFF);
        while (b.position() + 4 <= end) {
            int type = b.getShort() & 0xFFFF;
            list.add(new SSLExtension(type, bytes(b, b.getShort() & 0xFFFF)));
        }
        return list;
    }

    static byte[] bytes(ByteBuffer b, int n) {
        byte[] out = new byte[n];
        b.get(out);
        return out;
    }

    static String versionName(int version) {
        switch (version) {
            case 0x0300: return "SSLv3";
            case 0x0301: return "TLSv1";
            case 0x0302: return "TLSv1.1";
            case 0x0303: return "TLSv1.2";
            case 0x0304: return "TLSv1.3";
            default: return String.format("0x%04X", version);
        }
    }

    private static Value suite(int id) {
        for (int i = 0; i < SUITE_IDS.length; i++) {
            if (SUITE_IDS[i] == id) {
                return new Value(id, SUITE_NAMES[i]);
            }
        }
        return new Value(id, String.format("0x%04X", id));
    }

    public Value getProtocolVersion() {
        return protocolVersion;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public Value[] getCipherSuites() {
        return cipherSuites;
    }

    public String getServerName() {
        return serverName;
    }

    public List<String> getAlpnProtocols() {
        return alpnProtocols;
    }

    public List<SSLExtension> getExtensions() {
        return extensions;
    }
}
