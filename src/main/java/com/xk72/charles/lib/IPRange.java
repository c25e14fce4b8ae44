package com.xk72.charles.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address or subnet in CIDR notation, e.g. 192.168.2.35, 192.168.2.0/24 or fc00::/64.
 * Made from its text, so the settings table can edit it as a string.
 */
public final class IPRange {
    /**
     * Raw bytes: 4 for IPv4, 16 for IPv6.
     */
    private final byte[] address;
    /**
     * Prefix length in 0..address.length*8. A plain address is a full-length prefix.
     */
    private final int bits;

    public IPRange(String text) {
        String s = text.trim();
        int slash = s.indexOf('/');
        String host = slash < 0 ? s : s.substring(0, slash);
        // Only the characters of a numeric IP literal are let through to InetAddress.
        if (!host.matches("[0-9a-fA-F.:]+") || host.isEmpty()) {
            throw new IllegalArgumentException("无效的IP地址: " + text);
        }
        try {
            this.address = InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("无效的IP地址: " + text);
        }
        // This is 32 for IPv4 and 128 for IPv6, so "/33" on an IPv4 address is refused.
        int max = address.length * 8;
        try {
            this.bits = slash < 0 ? max : Integer.parseInt(s.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("无效的子网掩码: " + text);
        }
        if (bits < 0 || bits > max) {
            throw new IllegalArgumentException("无效的子网掩码: " + text);
        }
    }

    /** Whether the address lies in this range; IPv4 and IPv6 ranges match only their own kind. */
    public boolean matches(InetAddress other) {
        byte[] b = other.getAddress();
        if (b.length != address.length) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((b[i / 8] & mask) != (address[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        try {
            String host = InetAddress.getByAddress(address).getHostAddress();
            return bits == address.length * 8 ? host : host + "/" + bits;
        } catch (UnknownHostException e) {
            return "?";
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPRange && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
