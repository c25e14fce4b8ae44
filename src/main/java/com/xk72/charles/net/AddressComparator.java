package com.xk72.charles.net;

import com.xk72.charles.gui.lib.TableUtils;

import java.net.InetAddress;
import java.util.Comparator;

/**
 * Orders local addresses as a user looks for them: IPv4 before IPv6, loopback and link-local last,
 * then by address.
 */
public final class AddressComparator implements Comparator<TableUtils> {
    @Override
    public int compare(TableUtils a, TableUtils b) {
        InetAddress x = a.getAddress();
        InetAddress y = b.getAddress();
        int c = Integer.compare(rank(x), rank(y));
        if (c != 0) {
            return c;
        }
        byte[] bx = x.getAddress();
        byte[] by = y.getAddress();
        for (int i = 0; i < bx.length && i < by.length; i++) {
            // Bytes are compared unsigned, so 192 sorts after 10 instead of as a negative value.
            c = Integer.compare(bx[i] & 0xFF, by[i] & 0xFF);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(bx.length, by.length);
    }

    private static int rank(InetAddress address) {
        // Example ranks: IPv4 0, IPv6 1, IPv4 link-local 2, IPv6 link-local 3, IPv4 loopback 4,
        // IPv6 loopback 5.
        int rank = address.getAddress().length == 4 ? 0 : 1;
        if (address.isLinkLocalAddress()) {
            rank += 2;
        }
        if (address.isLoopbackAddress()) {
            rank += 4;
        }
        return rank;
    }
}
