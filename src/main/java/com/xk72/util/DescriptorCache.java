package com.xk72.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按URL缓存解析后的资源(protobuf描述符集)。新鲜期取自 Cache-Control max-age 或 Expires,
 * 都没有时用启发式TTL; 过期后带 If-None-Match / If-Modified-Since 重新验证。
 */
public class DescriptorCache<T, E extends Exception> {

    public interface Loader<T, E extends Exception> {
        T load(InputStream in) throws IOException, E;
    }

    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");
    private static final int TIMEOUT = 30000;

    private final Loader<T, E> loader;
    /**
     * All access to entries and counters is under this object's lock.
     */
    private final Map<URI, Entry<T>> entries = new LinkedHashMap<>();
    private int hitCount;
    private int staleCount;
    private int notModifiedCount;

    /**
     * expires is epoch milliseconds; etag and lastModified are sent back when revalidating.
     */
    private static final class Entry<T> {
        T value;
        long expires;
        String etag;
        String lastModified;
    }

    public DescriptorCache(Loader<T, E> loader) {
        this.loader = loader;
    }

    /** useCache 为 false 时总是重新获取, 也不存入缓存 */
    public T get(URI uri, boolean useCache, long heuristicTTL) throws IOException, E {
        Entry<T> entry = null;
        if (useCache) {
            // The lock is released before the fetch, so a slow server does not block other
            // lookups.
            synchronized (this) {
                entry = entries.get(uri);
                if (entry != null) {
                    if (System.currentTimeMillis() < entry.expires) {
                        hitCount++;
                        return entry.value;
                    }
                    // The stale entry is kept for the conditional request below.
                    staleCount++;
                }
            }
        }
        URLConnection c = uri.toURL().openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        // Only with caching on and an entry present; with useCache false the request is
        // unconditional.
        if (entry != null) {
            if (entry.etag != null) {
                c.setRequestProperty("If-None-Match", entry.etag);
            }
            if (entry.lastModified != null) {
                c.setRequestProperty("If-Modified-Since", entry.lastModified);
            }
        }
        // Non-HTTP URLs such as file: have no status code and are read directly.
        if (c instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) c).getResponseCode();
            // A 304 renews freshness but keeps the cached value and validators.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && entry != null) {
                synchronized (this) {
                    notModifiedCount++;
                    entry.expires = expiry(c, heuristicTTL);
                }
                return entry.value;
            }
            // A 304 with no cached entry also fails here.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + ((HttpURLConnection) c).getResponseMessage() + ": " + uri);
            }
        }
        T value;
        try (InputStream in = c.getInputStream()) {
            value = loader.load(in);
        }
        // The new entry replaces any stale one; validators missing from the response become null.
        if (useCache) {
            Entry<T> fresh = new Entry<>();
            fresh.value = value;
            fresh.expires = expiry(c, heuristicTTL);
            fresh.etag = c.getHeaderField("ETag");
            fresh.lastModified = c.getHeaderField("Last-Modified");
            synchronized (this) {
                entries.put(uri, fresh);
            }
        }
        return value;
    }

    private static long expiry(URLConnection c, long heuristicTTL) {
        long now = System.currentTimeMillis();
        String cacheControl = c.getHeaderField("Cache-Control");
        if (cacheControl != null) {
            String cc = cacheControl.toLowerCase(Locale.ROOT);
            // no-store or no-cache makes the entry stale at once, so each later get revalidates.
            if (cc.contains("no-store") || cc.contains("no-cache")) {
                return now;
            }
            Matcher m = MAX_AGE.matcher(cc);
            if (m.find()) {
                // E.g. "max-age=60" gives now + 60000 ms; it takes precedence over Expires.
                return now + Long.parseLong(m.group(1)) * 1000L;
            }
        }
        // A missing or unparsable Expires gives 0, so the heuristic TTL in milliseconds applies; a
        // past Expires leaves the entry stale at once.
        long expires = c.getHeaderFieldDate("Expires", 0);
        return expires > 0 ? expires : now + heuristicTTL;
    }

    public synchronized int getSize() {
        return entries.size();
    }

    public synchronized int getHitCount() {
        return hitCount;
    }

    public synchronized int getStaleCount() {
        return staleCount;
    }

    public synchronized int getNotModifiedCount() {
        return notModifiedCount;
    }

    public synchronized List<URI> getCachedLocations() {
        return new ArrayList<>(entries.keySet());
    }

    public synchronized void clear() {
        // Counters are reset along with the entries.
        entries.clear();
        hitCount = 0;
        staleCount = 0;
        notModifiedCount = 0;
    }
}
