package com.xk72.charles.model;

import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Copies what a ProxyEvent knows onto a Transaction; fits heads to edited bodies. */
public final class TransactionUtils {
    /** The event attribute holding the notes listeners add (a List of String). */
    private static final String NOTES_ATTRIBUTE = "com.xk72.charles.NOTES";

    private TransactionUtils() {
    }

    /**
     * Copies everything but the bodies, which the event does not keep. The heads are copied, so
     * later changes to the event's heads do not show through.
     */
    @SuppressWarnings("unchecked")
    public static void copyFromEvent(Transaction t, ProxyEvent event) {
        t.setMethod(event.getMethod());
        t.setProtocolVersion(event.getProtocolVersion());
        t.setProtocol(event.getProtocol());
        t.setHost(event.getHost());
        t.setPort(event.getPort());
        t.setPath(event.getPath());
        t.setQuery(event.getQuery());
        t.setStatus(event.getStatus());
        t.setException(event.getException());
        t.setRequestHeader(event.getRequestHeader() != null ? event.getRequestHeader().clone() : null);
        t.setResponseHeader(event.getResponseHeader() != null ? event.getResponseHeader().clone() : null);
        t.setRemoteAddress(event.getRemoteAddress());
        // The event's remote port goes to actualPort, while port above keeps event.getPort().
        t.setActualPort(event.getRemotePort());
        t.setClientAddress(event.getClientAddress());
        t.setClientPort(event.getClientPort());
        t.setStartTime(event.getStartTime());
        t.setRequestBeginTime(event.getRequestBeginTime());
        t.setRequestCompleteTime(event.getRequestCompleteTime());
        t.setResponseBeginTime(event.getResponseBeginTime());
        t.setEndTime(event.getEndTime());
        // A negative duration becomes null, so the transaction records no value for that phase.
        t.setDnsDuration(duration(event.getDnsDuration()));
        t.setConnectDuration(duration(event.getConnectDuration()));
        t.setSslDuration(duration(event.getSslDuration()));
        t.setRequestHeaderSize(event.getRequestHeaderSize());
        t.setResponseHeaderSize(event.getResponseHeaderSize());
        t.setRequestSize(event.getRequestSize());
        t.setResponseSize(event.getResponseSize());
        t.setRequestHandshakeSize(event.getRequestHandshakeSize());
        t.setResponseHandshakeSize(event.getResponseHandshakeSize());
        t.setTunnel(event.isTunnel());
        t.setKeptAlive(event.isKeptAlive());
        t.setClientKeptAlive(event.isClientKeptAlive());
        t.setSslProtocol(event.getSslProtocol());
        t.setCipherSuite(event.getCipherSuite());
        t.setAlpnProtocol(event.getAlpnProtocol());
        t.setSslSessionID(event.getSslSessionID());
        t.setClientSslProtocol(event.getClientSslProtocol());
        t.setClientCipherSuite(event.getClientCipherSuite());
        t.setClientSslSessionID(event.getClientSslSessionID());
        t.setClientProposedSslProtocol(event.getClientProposedSslProtocol());
        t.setClientProposedSslSessionID(event.getClientProposedSslSessionID());
        t.setClientProposedCipherSuites(event.getClientProposedCipherSuites());
        t.setClientProposedAlpnProtocols(event.getClientProposedAlpnProtocols());
        t.setClientProposedExtensions(event.getClientProposedExtensions());
        t.setClientExtensions(event.getClientExtensions());
        t.setProposedSslSessionID(event.getProposedSslSessionID());
        t.setProposedAlpnProtocols(event.getProposedAlpnProtocols());
        t.setProposedExtensions(event.getProposedExtensions());
        t.setServerExtensions(event.getServerExtensions());
        t.setClientCertificates(event.getClientCertificates());
        t.setServerCertificates(event.getServerCertificates());
        t.setSslAlert(event.getSslAlert());
        // Anything stored under this key that is not a List throws ClassCastException here.
        List<String> notes = (List<String>) event.getAttribute(NOTES_ATTRIBUTE);
        // Notes are joined with single spaces; an absent or empty list gives null, never an empty
        // string.
        t.setNotes(notes != null && !notes.isEmpty() ? String.join(" ", notes) : null);
        List<String> tags = event.getTags();
        // An empty tag list is stored as null; getTags() must not return null, or isEmpty() throws
        // here.
        t.setTags(tags.isEmpty() ? null : tags);
        Connection connection = event.getConnection();
        t.setConnectionAttributes(connection != null ? describe(connection) : null);
        ProxyEventStatus status = event.getStatus();
        // A finished, failed or blocked exchange drops the connection; any other status keeps the
        // live connection on the transaction.
        boolean over = status == ProxyEventStatus.COMPLETE || status == ProxyEventStatus.EXCEPTION || status == ProxyEventStatus.BLOCKED;
        t.setInterruptableChannel(over ? null : connection);
    }

    /**
     * Fits a head to a body as the editors leave it: a body kept decoded loses Content-Encoding,
     * and Content-Length is the body's length (none without a body, or for an empty body in a GET
     * or HEAD exchange).
     */
    public static void fitBodyHeaders(Fields fields, String method, byte[] body, boolean decoded) {
        if (decoded) {
            fields.removeField("Content-Encoding");
        }
        // The old length is always removed first, so a stale value never survives when no new one
        // is set.
        fields.removeField("Content-Length");
        // Examples: a null body gives no Content-Length; an empty POST body gives 0; an empty GET
        // or HEAD body gives none; a 12-byte body gives 12.
        if (body != null && (body.length > 0 || !"GET".equals(method) && !"HEAD".equals(method))) {
            fields.setField("Content-Length", String.valueOf(body.length));
        }
    }

    /**
     * Negative values map to null; zero and above are kept unchanged as milliseconds.
     */
    private static Long duration(long millis) {
        return millis >= 0 ? millis : null;
    }

    /** The connection details shown with a transaction. */
    private static Map<String, Object> describe(Connection connection) {
        // Insertion order is kept, so entries read route, type, TLS, then process; absent parts
        // are left out, and a connection with none of them gives an empty map.
        Map<String, Object> map = new LinkedHashMap<>();
        if (connection.getRoute() != null) {
            map.put("路由", connection.getRoute().getDisplayName(connection));
        }
        if (connection.getType() != null) {
            map.put("类型", connection.getType().getDisplayName(connection));
        }
        if (connection.getTls() != null) {
            map.put("TLS", connection.getTls());
        }
        if (connection.getProcessName() != null) {
            map.put("客户端进程", connection.getProcessName());
        }
        return map;
    }
}
