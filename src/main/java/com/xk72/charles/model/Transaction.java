package com.xk72.charles.model;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.net.Location;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.ssl.SSLExtension;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;

/**
 * One recorded request and response: the URL, headers, bodies, times, sizes, addresses, TLS
 * details, notes and tags of a ProxyEvent, kept after the exchange is over.
 */
public class Transaction extends ModelNode implements Timed {
    private static final long serialVersionUID = 1L;

    private String method, protocolVersion, protocol, host, path, query;
    /**
     * -1 means no port in the URL or not known.
     */
    private int port = -1, actualPort = -1, clientPort = -1;
    private InetAddress remoteAddress, clientAddress;
    private ProxyEventStatus status;
    private Exception exception;
    private Date startTime, requestBeginTime, requestCompleteTime, responseBeginTime, endTime;
    /**
     * Boxed, so null means "not measured", apart from a measured 0.
     */
    private Long dnsDuration, connectDuration, sslDuration;
    private Fields requestHeader, responseHeader;
    private byte[] requestBody, responseBody;
    private boolean requestBodyDecoded, responseBodyDecoded;
    private int requestHeaderSize, responseHeaderSize;
    private long requestSize, responseSize;
    private int requestHandshakeSize, responseHandshakeSize;
    /**
     * Null means not known.
     */
    private Boolean keptAlive, clientKeptAlive;
    // TLS: the client-to-proxy leg ("client"), the proxy-to-server leg (unprefixed), and what each
    // side offered ("proposed").
    private String sslProtocol, cipherSuite, alpnProtocol, clientSslProtocol, clientCipherSuite, clientProposedSslProtocol;
    private byte[] sslSessionID, clientSslSessionID, proposedSslSessionID, clientProposedSslSessionID;
    private List<String> clientProposedCipherSuites, clientProposedAlpnProtocols, proposedAlpnProtocols;
    private List<SSLExtension> clientProposedExtensions, clientExtensions, proposedExtensions, serverExtensions;
    private List<Certificate> clientCertificates, serverCertificates;
    /**
     * 0 means no alert.
     */
    private byte sslAlert;
    private Map<String, ?> connectionAttributes;
    private String notes;
    private List<String> tags;
    private boolean tunnel;
    /**
     * Null when not known. Recording a message sets it to TRUE.
     */
    private Boolean webSocket;
    private int messagesSent, messagesReceived, controlFramesSent, controlFramesReceived;
    private List<WebSocketMessage> webSocketMessages;
    /**
     * Created on first use by their getters.
     */
    private Flow requestFlow, responseFlow;
    // The live connection, so a running exchange can be interrupted; never saved.
    private transient Connection interruptableChannel;

    public Transaction() {
    }

    /** A detached copy of the source, with its own header objects. */
    protected Transaction(Transaction source) {
        try {
            // Every instance field declared here is copied by reference, so bodies, lists, flows
            // and the connection are shared with the source. Fields of ModelNode, the place in the
            // tree among them, are not copied, which leaves the copy detached.
            for (Field f : Transaction.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.set(this, f.get(source));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The headers alone are cloned, so editing the copy's headers leaves the source's as they
        // were.
        copyHeaders();
    }

    @Override
    public Object clone() {
        // Only the headers are cloned here. Other fields stay as super.clone() leaves them.
        Transaction copy = (Transaction) super.clone();
        copy.copyHeaders();
        return copy;
    }

    private void copyHeaders() {
        requestHeader = requestHeader != null ? requestHeader.clone() : null;
        responseHeader = responseHeader != null ? responseHeader.clone() : null;
    }

    // --- URL

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }
    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    /** The port of the URL, -1 when the URL names none. */
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /** The path with its query, as in a request line. */
    public String getFile() {
        if (path == null) {
            // Without a path there is only "?query", or null.
            return query != null ? "?" + query : null;
        }
        return query != null ? path + "?" + query : path;
    }

    public void setFile(String file) {
        // Split at the first '?': "/a?b?c" gives path "/a" and query "b?c". A null file clears
        // both.
        int q = file != null ? file.indexOf('?') : -1;
        path = q != -1 ? file.substring(0, q) : file;
        query = q != -1 ? file.substring(q + 1) : null;
    }

    /** The last segment of the path, with the query: the resource name. */
    public String getFileName() {
        // "/a/b.js" gives "b.js". A null path, or one ending in "/", gives "/". A path without a
        // slash is kept whole.
        String name = path == null || path.endsWith("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        return query != null ? name + "?" + query : name;
    }

    public void setURL(URL url) {
        protocol = url.getProtocol();
        host = url.getHost();
        port = url.getPort();
        path = url.getPath().isEmpty() ? "/" : url.getPath();
        query = url.getQuery();
    }

    /** The URL; protocols Java has no handler for (e.g. "socket") are allowed. */
    public URL toURL() {
        // A null file becomes "".
        String file = getFile() != null ? getFile() : "";
        try {
            return new URL(protocol, host, port, file);
        } catch (MalformedURLException e) {
            try {
                // Only reached when the JDK has no handler for the protocol. This handler builds
                // the URL but refuses to open it.
                return new URL(protocol, host, port, file, NO_HANDLER);
            } catch (MalformedURLException e2) {
                // A URL that is malformed for any other reason ends as an unchecked exception.
                throw new IllegalStateException(e2);
            }
        }
    }

    private static final URLStreamHandler NO_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            throw new IOException("不支持的协议: " + u.getProtocol());
        }
    };

    @Override
    public Location toLocation() {
        // A negative port is left unset in the location.
        return new Location(protocol, host, port < 0 ? null : String.valueOf(port), path, query);
    }

    @Override
    public String toString() {
        String file = getFile();
        return (protocol != null ? protocol + "://" : "") + host + (port < 0 ? "" : ":" + port) + (file != null ? file : "");
    }

    // --- status

    public ProxyEventStatus getStatus() { return status; }
    public void setStatus(ProxyEventStatus status) { this.status = status; }
    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }

    public static String describeStatus(ProxyEventStatus status) {
        if (status == null) {
            // "-" stands for no status. Constants not listed are shown by their name.
            return "-";
        }
        switch (status) {
            case COMPLETE:
                return "完成";
            case EXCEPTION:
                return "失败";
            case BLOCKED:
                return "已阻止";
            case RECEIVING_REQUEST_HEADER:
                return "正在接收请求头";
            case RECEIVING_REQUEST_BODY:
                return "正在接收请求";
            case CONNECTING:
                return "正在连接";
            case SENDING_REQUEST:
                return "正在发送请求";
            case RECEIVING_RESPONSE_HEADER:
                return "正在接收响应头";
            case RECEIVING_RESPONSE_BODY:
                return "正在接收响应";
            default:
                return status.name();
        }
    }

    /** The status named by describeStatus text or by constant name, in any case. */
    public static ProxyEventStatus parseStatus(String text) {
        for (ProxyEventStatus s : ProxyEventStatus.values()) {
            // Names match in any case, the describeStatus text only exactly. A null or unknown
            // text throws IllegalArgumentException.
            if (s.name().equalsIgnoreCase(text) || describeStatus(s).equals(text)) {
                return s;
            }
        }
        throw new IllegalArgumentException("未知状态: " + text);
    }

    // --- times

    @Override
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getRequestBeginTime() { return requestBeginTime; }
    public void setRequestBeginTime(Date requestBeginTime) { this.requestBeginTime = requestBeginTime; }
    public Date getRequestCompleteTime() { return requestCompleteTime; }
    public void setRequestCompleteTime(Date requestCompleteTime) { this.requestCompleteTime = requestCompleteTime; }
    public Date getResponseBeginTime() { return responseBeginTime; }
    public void setResponseBeginTime(Date responseBeginTime) { this.responseBeginTime = responseBeginTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public Long getDnsDuration() { return dnsDuration; }
    public void setDnsDuration(Long dnsDuration) { this.dnsDuration = dnsDuration; }
    public Long getConnectDuration() { return connectDuration; }
    public void setConnectDuration(Long connectDuration) { this.connectDuration = connectDuration; }
    public Long getSslDuration() { return sslDuration; }
    public void setSslDuration(Long sslDuration) { this.sslDuration = sslDuration; }

    // --- addresses and connection

    public InetAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetAddress remoteAddress) { this.remoteAddress = remoteAddress; }
    /** The port actually connected to, -1 when unknown. */
    public int getActualPort() { return actualPort; }
    public void setActualPort(int actualPort) { this.actualPort = actualPort; }
    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientAddress(InetAddress clientAddress) { this.clientAddress = clientAddress; }
    public int getClientPort() { return clientPort; }
    public void setClientPort(int clientPort) { this.clientPort = clientPort; }
    public Boolean getKeptAlive() { return keptAlive; }
    public void setKeptAlive(Boolean keptAlive) { this.keptAlive = keptAlive; }
    public Boolean getClientKeptAlive() { return clientKeptAlive; }
    public void setClientKeptAlive(Boolean clientKeptAlive) { this.clientKeptAlive = clientKeptAlive; }
    public Map<String, ?> getConnectionAttributes() { return connectionAttributes; }
    public void setConnectionAttributes(Map<String, ?> connectionAttributes) { this.connectionAttributes = connectionAttributes; }
    /** The connection of an exchange still running, else null. */
    public Connection getInterruptableChannel() { return interruptableChannel; }
    public void setInterruptableChannel(Connection interruptableChannel) { this.interruptableChannel = interruptableChannel; }

    // --- headers and bodies

    public Fields getRequestHeader() { return requestHeader; }
    public void setRequestHeader(Fields requestHeader) { this.requestHeader = requestHeader; }
    public Fields getResponseHeader() { return responseHeader; }
    public void setResponseHeader(Fields responseHeader) { this.responseHeader = responseHeader; }
    public byte[] getRequestBody() { return requestBody; }
    public byte[] getResponseBody() { return responseBody; }
    /**
     * A null body means none. An empty array is a body of zero length.
     */
    public boolean hasRequestBody() { return requestBody != null; }
    public boolean hasResponseBody() { return responseBody != null; }
    /** True when the stored body is already decoded although the header names an encoding. */
    public boolean isRequestBodyDecoded() { return requestBodyDecoded; }
    public void setRequestBodyDecoded(boolean requestBodyDecoded) { this.requestBodyDecoded = requestBodyDecoded; }
    public boolean isResponseBodyDecoded() { return responseBodyDecoded; }
    public void setResponseBodyDecoded(boolean responseBodyDecoded) { this.responseBodyDecoded = responseBodyDecoded; }

    /** Sets the body and its recorded size. */
    public void setRequestBody(byte[] body) {
        requestBody = body;
        // The size is overwritten by the body's length. Call setRequestSize afterwards to keep a
        // wire size.
        requestSize = body != null ? body.length : 0;
    }

    public void setResponseBody(byte[] body) {
        responseBody = body;
        responseSize = body != null ? body.length : 0;
    }

    public InputStream getRequestBodyStream() {
        // A new stream over the stored bytes on each call. Null when there is no body.
        return requestBody != null ? new ByteArrayInputStream(requestBody) : null;
    }

    public InputStream getResponseBodyStream() {
        return responseBody != null ? new ByteArrayInputStream(responseBody) : null;
    }

    /** The status code of the response, 0 when there is none. */
    public int getResponseStatus() {
        // Only HttpFields carry a status. Any other header, or none, gives 0.
        return responseHeader instanceof HttpFields ? ((HttpFields) responseHeader).getResponseStatus() : 0;
    }

    public String getRequestContentEncoding() {
        return contentEncoding(requestHeader);
    }

    public String getResponseContentEncoding() {
        return contentEncoding(responseHeader);
    }

    public byte[] getDecodedRequestBody() {
        // A body flagged as decoded is returned as stored, whatever the header says.
        return requestBodyDecoded ? requestBody : decode(requestBody, getRequestContentEncoding());
    }

    public byte[] getDecodedResponseBody() {
        return responseBodyDecoded ? responseBody : decode(responseBody, getResponseContentEncoding());
    }

    public String getDecodedRequestBodyAsString() {
        byte[] body = getDecodedRequestBody();
        return body != null ? HeaderFormatter.decodeBody(requestHeader, body) : null;
    }

    public String getDecodedResponseBodyAsString() {
        byte[] body = getDecodedResponseBody();
        return body != null ? HeaderFormatter.decodeBody(responseHeader, body) : null;
    }

    public long getDecodedRequestSize() {
        // Decodes the whole body on each call.
        byte[] body = getDecodedRequestBody();
        return body != null ? body.length : 0;
    }

    public long getDecodedResponseSize() {
        byte[] body = getDecodedResponseBody();
        return body != null ? body.length : 0;
    }

    private static String contentEncoding(Fields header) {
        String value = header != null ? header.getField("Content-Encoding") : null;
        // A blank value or "identity" counts as no encoding. Any other value is trimmed.
        if (value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("identity")) {
            return null;
        }
        return value.trim();
    }

    /** Undoes the encodings, last applied first; what cannot be decoded is returned as it is. */
    static byte[] decode(byte[] body, String encoding) {
        if (body == null || encoding == null) {
            return body;
        }
        // "gzip, br" undoes br first, then gzip.
        String[] codings = encoding.split(",");
        byte[] data = body;
        for (int i = codings.length - 1; i >= 0; i--) {
            // Coding names are matched in any case.
            String coding = codings[i].trim().toLowerCase();
            try {
                InputStream in = new ByteArrayInputStream(data);
                if (coding.equals("gzip") || coding.equals("x-gzip")) {
                    in = new GZIPInputStream(in);
                } else if (coding.equals("deflate")) {
                    // zlib-wrapped when the first two bytes form a valid header, raw otherwise
                    boolean zlib = data.length > 1 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0;
                    in = new InflaterInputStream(new PushbackInputStream(in), new Inflater(!zlib));
                } else if (coding.equals("br")) {
                    in = new BrotliInputStream(in);
                } else if (!coding.equals("identity")) {
                    // An unknown coding stops the chain. Data already decoded past it is returned,
                    // still in that coding: "foo, gzip" comes back gunzipped.
                    return data;
                }
                // Sized at four times the input as a first guess. The stream grows as needed.
                ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
                in.transferTo(out);
                data = out.toByteArray();
            } catch (IOException e) {
                // A coding that fails returns the data as decoded up to that step.
                return data;
            }
        }
        return data;
    }

    // --- sizes

    public int getRequestHeaderSize() { return requestHeaderSize; }
    public void setRequestHeaderSize(int requestHeaderSize) { this.requestHeaderSize = requestHeaderSize; }
    public int getResponseHeaderSize() { return responseHeaderSize; }
    public void setResponseHeaderSize(int responseHeaderSize) { this.responseHeaderSize = responseHeaderSize; }
    /** The size of the body as it crossed the wire. */
    public long getRequestSize() { return requestSize; }
    public void setRequestSize(long requestSize) { this.requestSize = requestSize; }
    public long getResponseSize() { return responseSize; }
    public void setResponseSize(long responseSize) { this.responseSize = responseSize; }
    public int getRequestHandshakeSize() { return requestHandshakeSize; }
    public void setRequestHandshakeSize(int requestHandshakeSize) { this.requestHandshakeSize = requestHandshakeSize; }
    public int getResponseHandshakeSize() { return responseHandshakeSize; }
    public void setResponseHandshakeSize(int responseHandshakeSize) { this.responseHandshakeSize = responseHandshakeSize; }

    public long getTotalRequestSize() {
        // Handshake, header and body together, as the bytes that crossed the wire.
        return requestHandshakeSize + requestHeaderSize + requestSize;
    }

    public long getTotalResponseSize() {
        return responseHandshakeSize + responseHeaderSize + responseSize;
    }

    public long getTotalSize() {
        return getTotalRequestSize() + getTotalResponseSize();
    }

    /**
     * Never null: an empty flow is created on first use.
     */
    public Flow getRequestFlow() { return requestFlow != null ? requestFlow : (requestFlow = new Flow()); }
    public Flow getResponseFlow() { return responseFlow != null ? responseFlow : (responseFlow = new Flow()); }

    // --- TLS

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }
    public String getCipherSuite() { return cipherSuite; }
    public void setCipherSuite(String cipherSuite) { this.cipherSuite = cipherSuite; }
    public String getAlpnProtocol() { return alpnProtocol; }
    public void setAlpnProtocol(String alpnProtocol) { this.alpnProtocol = alpnProtocol; }
    public String getClientSslProtocol() { return clientSslProtocol; }
    public void setClientSslProtocol(String clientSslProtocol) { this.clientSslProtocol = clientSslProtocol; }
    public String getClientCipherSuite() { return clientCipherSuite; }
    public void setClientCipherSuite(String clientCipherSuite) { this.clientCipherSuite = clientCipherSuite; }
    public String getClientProposedSslProtocol() { return clientProposedSslProtocol; }
    public void setClientProposedSslProtocol(String v) { this.clientProposedSslProtocol = v; }
    public byte[] getSslSessionID() { return sslSessionID; }
    public void setSslSessionID(byte[] sslSessionID) { this.sslSessionID = sslSessionID; }
    public byte[] getClientSslSessionID() { return clientSslSessionID; }
    public void setClientSslSessionID(byte[] clientSslSessionID) { this.clientSslSessionID = clientSslSessionID; }
    public byte[] getProposedSslSessionID() { return proposedSslSessionID; }
    public void setProposedSslSessionID(byte[] proposedSslSessionID) { this.proposedSslSessionID = proposedSslSessionID; }
    public byte[] getClientProposedSslSessionID() { return clientProposedSslSessionID; }
    public void setClientProposedSslSessionID(byte[] v) { this.clientProposedSslSessionID = v; }
    public List<String> getClientProposedCipherSuites() { return clientProposedCipherSuites; }
    public void setClientProposedCipherSuites(List<String> v) { this.clientProposedCipherSuites = v; }
    public List<String> getClientProposedAlpnProtocols() { return clientProposedAlpnProtocols; }
    public void setClientProposedAlpnProtocols(List<String> v) { this.clientProposedAlpnProtocols = v; }
    public List<String> getProposedAlpnProtocols() { return proposedAlpnProtocols; }
    public void setProposedAlpnProtocols(List<String> v) { this.proposedAlpnProtocols = v; }
    public List<SSLExtension> getClientProposedExtensions() { return clientProposedExtensions; }
    public void setClientProposedExtensions(List<SSLExtension> v) { this.clientProposedExtensions = v; }
    public List<SSLExtension> getClientExtensions() { return clientExtensions; }
    public void setClientExtensions(List<SSLExtension> v) { this.clientExtensions = v; }
    public List<SSLExtension> getProposedExtensions() { return proposedExtensions; }
    public void setProposedExtensions(List<SSLExtension> v) { this.proposedExtensions = v; }
    public List<SSLExtension> getServerExtensions() { return serverExtensions; }
    public void setServerExtensions(List<SSLExtension> v) { this.serverExtensions = v; }
    public List<Certificate> getClientCertificates() { return clientCertificates; }
    public void setClientCertificates(List<Certificate> v) { this.clientCertificates = v; }
    public List<Certificate> getServerCertificates() { return serverCertificates; }
    public void setServerCertificates(List<Certificate> v) { this.serverCertificates = v; }
    /** The TLS alert code that ended the handshake, 0 for none. */
    public byte getSslAlert() { return sslAlert; }
    public void setSslAlert(byte sslAlert) { this.sslAlert = sslAlert; }

    // --- notes, tags, WebSocket

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    /** True for a CONNECT relayed as a tunnel, without looking inside. */
    public boolean isTunnel() { return tunnel; }
    public void setTunnel(boolean tunnel) { this.tunnel = tunnel; }
    public Boolean getWebSocket() { return webSocket; }
    public void setWebSocket(Boolean webSocket) { this.webSocket = webSocket; }
    public int getMessagesSent() { return messagesSent; }
    public int getMessagesReceived() { return messagesReceived; }
    public int getControlFramesSent() { return controlFramesSent; }
    public int getControlFramesReceived() { return controlFramesReceived; }

    public synchronized List<WebSocketMessage> getWebSocketMessages() {
        // A copy, so callers can iterate while messages keep arriving.
        return webSocketMessages != null ? new ArrayList<>(webSocketMessages) : new ArrayList<>();
    }

    /**
     * Records a WebSocket message and counts it as sent (from the client) or received. With a
     * limit of 0 or more, the oldest messages beyond it are dropped; -1 keeps them all.
     */
    public void addWebSocketMessage(WebSocketMessage message, int limit) {
        synchronized (this) {
            webSocket = Boolean.TRUE;
            boolean sent = message.getSource() == WebSocketMessage.Source.CLIENT;
            WebSocketMessage.Type type = message.getType();
            // CLOSE, PING, PONG and unknown control frames count as control frames. Every other
            // type counts as a message.
            if (type == WebSocketMessage.Type.CLOSE || type == WebSocketMessage.Type.PING
                    || type == WebSocketMessage.Type.PONG || type == WebSocketMessage.Type.UNKNOWN_CONTROL) {
                if (sent) {
                    controlFramesSent++;
                } else {
                    controlFramesReceived++;
                }
            } else if (sent) {
                messagesSent++;
            } else {
                messagesReceived++;
            }
            if (webSocketMessages == null) {
                webSocketMessages = new ArrayList<>();
            }
            webSocketMessages.add(message);
            // A limit of 0 keeps none. With 3, the fourth message drops the oldest. The counters
            // still include dropped messages.
            while (limit >= 0 && webSocketMessages.size() > limit) {
                webSocketMessages.remove(0);
            }
        }
        // Fired outside the lock, so listeners never run while holding this transaction's lock.
        fireChanged();
    }

    /** Sets a property and, when {@code changed}, tells the listeners (the views show it anew). */
    public void putProperty(String key, Object value, boolean changed) {
        putProperty(key, value);
        if (changed) {
            fireChanged();
        }
    }
}
