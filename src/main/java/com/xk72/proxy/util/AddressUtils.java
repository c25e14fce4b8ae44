package com.xk72.proxy.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class AddressUtils {
    private AddressUtils() {
    }

    /** A raw 4- or 16-byte address, with no lookup. */
    public static InetAddress toInetAddress(byte[] address) {
        try {
            // Any length but 4 or 16 throws UnknownHostException, reported here as
            // IllegalArgumentException.
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("无效的地址长度: " + address.length);
        }
    }

    /** Resolves a host name or literal address. */
    public static InetAddress resolve(String host) throws UnknownHostException {
        // A literal address is parsed without a lookup; a name may need DNS.
        return InetAddress.getByName(host);
    }
}
