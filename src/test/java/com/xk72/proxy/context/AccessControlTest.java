package com.xk72.proxy.context;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.lib.IPRange;
import com.xk72.proxy.http.HttpProxyContext;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class AccessControlTest {

    private static Socket from(String address) {
        return new Socket() {
            @Override
            public InetAddress getInetAddress() {
                try {
                    return InetAddress.getByName(address);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Test
    void clientOutsideAllowedRangesIsRefused() {
        IPRange range = new IPRange("192.0.2.0/24");
        ProxyContext proxy = new HttpProxyContext();
        proxy.setAccessControl(range::matches);
        assertTrue(proxy.isAllowed(from("192.0.2.77")));
        assertFalse(proxy.isAllowed(from("198.51.100.7")));
        assertTrue(proxy.isAllowed(from("127.0.0.1")));
    }
}
