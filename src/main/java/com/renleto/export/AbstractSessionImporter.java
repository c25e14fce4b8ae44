package com.renleto.export;

import com.xk72.charles.model.Transaction;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Helpers shared by the importers for the values session files hold as text.
 */
public abstract class AbstractSessionImporter {
    private static final Logger logger = Logger.getLogger("com.renleto.export.AbstractSessionImporter");

    /**
     * An address written as "1.2.3.4" or "name/1.2.3.4"; the name is kept without a lookup.
     * Null or unreadable text gives null.
     */
    protected static InetAddress parseAddress(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            int slash = text.indexOf('/');
            if (slash == -1) {
                // Without a slash the text may also be a host name, which getByName resolves.
                return InetAddress.getByName(text);
            }
            InetAddress address = InetAddress.getByName(text.substring(slash + 1));
            return slash == 0 ? address : InetAddress.getByAddress(text.substring(0, slash), address.getAddress());
        } catch (UnknownHostException e) {
            logger.warning("无效地址: " + text);
            return null;
        }
    }

    /** A time in the files' ISO 8601 form; null stays null. */
    protected static Date readSslTime(String text) {
        return text != null ? DateParser.parse(text) : null;
    }

    /** Sets protocol, host, port (-1 when the URL has none) and file (path and query) from an absolute URL. */
    protected static void setUrl(Transaction t, String url) throws URISyntaxException {
        URI uri = new URI(url);
        // Relative URLs such as "/a?b" are rejected, since host and scheme come from them.
        if (uri.getScheme() == null || uri.getHost() == null) {
            throw new URISyntaxException(url, "不是绝对URL");
        }
        // The scheme is stored lowercase so checks against "http" and "https" match.
        t.setProtocol(uri.getScheme().toLowerCase());
        t.setHost(uri.getHost());
        t.setPort(uri.getPort());
        t.setFile((uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
    }
}
