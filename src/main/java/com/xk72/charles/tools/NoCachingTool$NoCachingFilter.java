/*
 * Removes caching from HTTP traffic for the events a subclass selects through isActiveFor. On
 * requests, validators are dropped so the request is no longer conditional, and no-cache is asked
 * for. On responses, validators and expiry are removed and replaced with directives against reuse.
 * Tunnel events and events without the relevant header are left alone; changed events are tagged
 * with the name given to the constructor.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public abstract class NoCachingTool$NoCachingFilter extends ProxyAdapter implements CharlesToolFilter {
    private static final String cacheControlHeader;
    private static final String noCacheValue;
    private static final String pragmaHeader;
    private static final String ifNoneMatchHeader;
    private static final String ifModifiedSinceHeader;
    private static final String lastModifiedHeader;
    private static final String etagHeader;
    private static final String expiresHeader;
    private final String tagName;

    public NoCachingTool$NoCachingFilter(String tagName) {
        this.tagName = tagName;
    }

    public void update(Configuration configuration) {
    }

    public abstract boolean isActiveFor(ProxyEvent event);

    public void receivedResponseHeader(ProxyEvent event) {
        if (this.isActiveFor(event) && !event.isTunnel()) {
            Fields responseHeader;
            if ((responseHeader = event.getResponseHeader()) != null) {
                responseHeader.removeField(expiresHeader);
                responseHeader.removeField(lastModifiedHeader);
                responseHeader.removeField(etagHeader);
                // Expires 0 counts as already expired under HTTP, and with ETag and Last-Modified
                // removed the client has no validator to revalidate with later.
                responseHeader.addField(expiresHeader, "0");
                // The check is a substring test: a value such as "private, no-cache" already
                // contains no-cache and gets nothing added, while a missing field or "max-age=60"
                // gets no-cache added.
                if (responseHeader.getField(cacheControlHeader) == null || responseHeader.getField(cacheControlHeader).indexOf(noCacheValue) == -1) {
                    responseHeader.addField(cacheControlHeader, noCacheValue);
                }

                event.addTag(this.tagName);
            }
        }

    }

    public void receivedRequestHeader(ProxyEvent event) {
        if (this.isActiveFor(event) && !event.isTunnel()) {
            Fields requestHeader;
            if ((requestHeader = event.getRequestHeader()) != null) {
                requestHeader.removeField(ifModifiedSinceHeader);
                requestHeader.removeField(ifNoneMatchHeader);
                if (requestHeader.getField(pragmaHeader) == null || requestHeader.getField(pragmaHeader).indexOf(noCacheValue) == -1) {
                    requestHeader.addField(pragmaHeader, noCacheValue);
                }

                if (requestHeader.getField(cacheControlHeader) == null || requestHeader.getField(cacheControlHeader).indexOf(noCacheValue) == -1) {
                    requestHeader.addField(cacheControlHeader, noCacheValue);
                }

                event.addTag(this.tagName);
            }
        }

    }

    public int getOrder() {
        return 100;
    }

    static {
        ifNoneMatchHeader = "If-None-Match";
        ifModifiedSinceHeader = "If-Modified-Since";
        etagHeader = "ETag";
        lastModifiedHeader = "Last-Modified";
        pragmaHeader = "Pragma";
        expiresHeader = "Expires";
        noCacheValue = "no-cache";
        cacheControlHeader = "Cache-Control";
    }
}
