/*
 * Sends requests for configured locations to a chosen address instead of the one normal DNS would
 * give. update keeps the usable spoof entries. When the request address or URL is received, the
 * event's location is matched against those entries. On a match, the event's remote address is
 * replaced, either by the connection's own lookup or by a timed resolution, and the event is
 * tagged with the tool's name.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.util.AddressUtils;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class DnsSpoofingFilter extends ProxyAdapter implements CharlesToolFilter {
    private List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs;
    private DNSSpoofingTool tool;

    public DnsSpoofingFilter(DNSSpoofingTool tool) {
        this.tool = tool;
    }

    public final void update(Configuration configuration) {
        // A fresh list is built on every update, so removed or disabled entries stop matching;
        // until the first update the list is null.
        this.spoofs = new ArrayList<>();
        Iterator<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> iterator = ((DNSSpoofingTool$DNSSpoofingConfiguration) configuration).getSpoofs().iterator();

        DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof spoof;
        while (iterator.hasNext()) {
            // An entry is kept only if it is enabled and has both a non-empty name and a non-empty
            // address.
            if ((spoof = iterator.next()).isEnabled() && spoof.getName() != null && spoof.getName().length() > 0 && spoof.getAddress() != null && spoof.getAddress().length() > 0) {
                this.spoofs.add(spoof);
            }
        }

    }

    public final void receivedRequestAddress(ProxyEvent event) throws ProxyException {
        Http2ProxyHandler.disablePushPromises(event, this.spoofs, "由于匹配DNS欺骗位置,推送promise被禁用.");
        DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof spoof;
        if ((spoof = LocationMatcher.findMatch(event.toLocation(), this.spoofs)) != null) {
            try {
                String address = spoof.getAddress();
                // If the current remote address already reports the spoof address as its host
                // name, the event is left as it is and not tagged again.
                if (event.getRemoteAddress() != null && address.equals(event.getRemoteAddress().getHostName())) {
                    return;
                }

                Connection connection;
                InetAddress resolvedAddress;
                if ((connection = event.getConnection()) != null && (resolvedAddress = connection.lookupAddress(address)) != null) {
                    event.setRemoteAddress(resolvedAddress);
                    event.addTag(this.tool.getName());
                    return;
                }

                // Falls back to AddressUtils.resolve; the finally records the DNS time even when
                // resolution throws, and any failure reaches the caller wrapped in ProxyException.
                long startTime = System.currentTimeMillis();

                try {
                    event.setRemoteAddress(AddressUtils.resolve(address));
                } finally {
                    event.setDnsDuration(System.currentTimeMillis() - startTime);
                }

                event.addTag(this.tool.getName());
            } catch (Exception e) {
                throw new ProxyException(e);
            }
        }
    }

    public final void receivedRequestURL(ProxyEvent event) throws ProxyException {
        // Runs the same matching and substitution when the URL is received, using the location the
        // event has at that point.
        this.receivedRequestAddress(event);
    }

    public final int getOrder() {
        return 70;
    }
}
