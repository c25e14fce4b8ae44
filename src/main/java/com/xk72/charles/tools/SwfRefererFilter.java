/*
 * Supplies a Referer for Flash movie requests that arrive without one. HTML response bodies are
 * scanned for references ending in .swf. Each reference is resolved against the page URL and
 * recorded in swfPageUrls. A later request for that movie with no Referer header gets the page's
 * URL as its Referer and is tagged with the tool's name.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.PatternCache;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;

public final class SwfRefererFilter extends ProxyAdapter implements CharlesToolFilter {
    /**
     * Keys are swf URL strings and values are the pages where each movie was seen; a request
     * matches only if url.toString() equals a stored key exactly.
     */
    private final HashMap<String, URL> swfPageUrls = new RefererEnhancementTool.SwfPageUrlMap(this);
    private static final String bodyAttributeKey = "charles.SwfReferer.body";
    private static final int maxBodyBufferSize = 2048;
    private RefererEnhancementTool tool;

    public SwfRefererFilter(RefererEnhancementTool tool) {
        this.tool = tool;
    }

    public final void update(Configuration configuration) {
    }

    public final void receivedRequestHeader(ProxyEvent event) {
        // Requests that already carry a Referer are never changed.
        if (event.getRequestHeader().getField("Referer") == null) {
            URL url;
            try {
                url = event.toURL();
            } catch (Exception e) {
                if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
                    RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + event + "\": " + e);
                }

                return;
            }

            if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
                RefererEnhancementTool.logger.finer("向上查找: " + url);
            }

            URL pageUrl;
            if ((pageUrl = this.swfPageUrls.get(url.toString())) != null) {
                event.getRequestHeader().addField("Referer", pageUrl.toString());
                event.addTag(this.tool.getName());
            }
        }

    }

    public final void receivedResponseHeader(ProxyEvent event) {
        // Every response asks for a decoded body, so the HTML scan sees the decoded text.
        event.setWantResponseBodyDecoded();
    }

    public final void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) {
        String contentType;
        if ((contentType = HeaderFormatter.getMimeType(event.getResponseHeader())) != null && contentType.equals("text/html")) {
            StringBuffer body;
            // The text collected so far is stored in an event attribute, so the chunks of one
            // response accumulate while separate responses stay apart.
            if ((body = (StringBuffer)event.getAttribute(bodyAttributeKey)) == null) {
                event.setAttribute(bodyAttributeKey, body = new StringBuffer());
            }

            URL pageUrl;
            try {
                pageUrl = event.toURL();
            } catch (Exception e) {
                if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
                    RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making url from \"" + event + "\": " + e);
                }

                return;
            }

            body.append(new String(buffer, 0, length));
            Matcher matcher = PatternCache.compile("([^=\"'<>]+\\.swf)[\"'\\s>]", 2).matcher(body.toString());

            while (matcher.find()) {
                String swfPath = matcher.group(1);

                try {
                    URL swfUrl = new URL(pageUrl, swfPath);
                    if (RefererEnhancementTool.logger.isLoggable(Level.FINER)) {
                        RefererEnhancementTool.logger.finer("储存: " + swfUrl);
                    }

                    this.swfPageUrls.put(swfUrl.toString(), event.toURL());
                } catch (Exception e) {
                    if (RefererEnhancementTool.logger.isLoggable(Level.WARNING)) {
                        RefererEnhancementTool.logger.warning("SwfReferer.receivedResponse: making swf url from \"" + swfPath + "\": " + e);
                    }
                }
            }

            // Only the last 2048 characters are kept, so a reference split across two chunks can
            // still match once the rest arrives; matches in the kept tail are found again and
            // overwrite the same entry.
            if (body.length() > 2048) {
                body.delete(0, body.length() - 2048);
            }
        }

    }

    public final int getOrder() {
        return 100;
    }
}
