package com.xk72.proxy;

import com.xk72.net.Location;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.ssl.SSLExtension;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exchange through the proxy as the engine sees it: the URL parts, heads, addresses, times,
 * sizes and TLS details, plus attributes and tags that listeners attach. Listeners may change the
 * URL parts and the remote address; the engine honours what they set.
 */
public class ProxyEvent {

    private final ProxyContext context;
    /**
     * attributes and tags are guarded by this event's lock. The other fields are plain and
     * unsynchronized.
     */
    private final Map<Object, Object> attributes = new HashMap<>();
    private final List<String> tags = new ArrayList<>();
    private Connection connection;
    private String protocol;
    private String host;
    /**
     * -1 means not known for every port and duration field. Sizes start at 0 instead.
     */
    private int port = -1;
    private int defaultPort = -1;
    private String path;
    private String query;
    private String method;
    private String protocolVersion;
    /**
     * Null unless a listener has moved the request to another host.
     */
    private String originalHost;
    private Fields requestHeader;
    private Fields responseHeader;
    private InetAddress clientAddress;
    private int clientPort = -1;
    private InetAddress remoteAddress;
    private int remotePort = -1;
    private String externalProxyProtocol;
    private InetAddress proxyAddress;
    private int proxyPort = -1;
    private Date startTime;
    private Date requestBeginTime;
    private Date requestCompleteTime;
    private Date responseBeginTime;
    private Date endTime;
    /**
     * Each stays -1 until that phase is measured.
     */
    private long dnsDuration = -1;
    private long connectDuration = -1;
    private long sslDuration = -1;
    private ProxyEventStatus status;
    private Exception exception;
    private int requestHeaderSize = 0;
    private long requestSize = 0;
    private int requestHandshakeSize = 0;
    private int responseHeaderSize = 0;
    private long responseSize = 0;
    private int responseHandshakeSize = 0;
    private byte[] receivingBuffer;
    private int receivingBufferLength = 0;
    private String clientProposedSslProtocol;
    private byte[] clientProposedSslSessionID;
    private List<String> clientProposedAlpnProtocols;
    private List<String> clientProposedCipherSuites;
    private List<SSLExtension> clientProposedExtensions;
    private String clientSslProtocol;
    private String clientCipherSuite;
    private byte[] clientSslSessionID;
    private List<SSLExtension> clientExtensions;
    private String sslProtocol;
    private String cipherSuite;
    private byte[] sslSessionID;
    private String alpnProtocol;
    private byte[] proposedSslSessionID;
    private List<String> proposedAlpnProtocols;
    private List<SSLExtension> proposedExtensions;
    private List<SSLExtension> serverExtensions;
    private List<Certificate> clientCertificates;
    private List<Certificate> serverCertificates;
    private byte sslAlert;
    private boolean mapped;
    private boolean tunnel;
    private boolean keptAlive;
    private boolean clientKeptAlive;
    private boolean bufferRequestBody;
    private boolean bufferResponseBody;
    private boolean wantResponseBodyDecoded;

    public ProxyEvent(ProxyContext context) {
        // Only the context is fixed. Everything else starts unset and is filled in as the exchange
        // goes on.
        this.context = context;
    }

    public ProxyContext getContext() {
        return context;
    }

    public synchronized Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public synchronized void setAttribute(Object key, Object value) {
        attributes.put(key, value);
    }

    public synchronized Object removeAttribute(Object key) {
        return attributes.remove(key);
    }

    /** Appends to the list kept under the key, e.g. the notes under "com.xk72.charles.NOTES". */
    @SuppressWarnings("unchecked")
    public synchronized void addToListAttribute(String key, String value) {
        // A key already holding something other than a list of strings makes the cast fail with
        // ClassCastException.
        List<String> list = (List<String>) attributes.get(key);
        if (list == null) {
            // The list is created on first use, so the first value for a key needs no setup.
            attributes.put(key, list = new ArrayList<>());
        }
        list.add(value);
    }

    public synchronized Map<Object, Object> getAttributes() {
        // Returns a copy, so callers can iterate it without holding the lock while listeners keep
        // adding.
        return new HashMap<>(attributes);
    }

    /** Adds a tag (e.g. the name of a tool that acted on this exchange) once. */
    public synchronized void addTag(String tag) {
        // Duplicates are skipped, and tags stay in the order they were first added.
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    public synchronized List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /** The path with its query, as in a request line. */
    public String getFile() {
        // Path "/a" with query "x=1" gives "/a?x=1". A null path with a query gives "?x=1". With
        // no query, the path is returned as it is, even if null.
        return query == null ? path : (path == null ? "" : path) + "?" + query;
    }

    public void setFile(String file) {
        // Splits at the first '?' only: "/a?b?c" gives path "/a" and query "b?c". "/a?" gives an
        // empty query, not null, so getFile returns "/a?" again. A null file clears both parts.
        int q = file == null ? -1 : file.indexOf('?');
        path = q == -1 ? file : file.substring(0, q);
        query = q == -1 ? null : file.substring(q + 1);
    }

    /** The port, or the protocol's default port when the URL names none. */
    public int getPortOrDefault() {
        // For example, port -1 with defaultPort 443 gives 443. When both are -1, the result is -1.
        return port != -1 ? port : defaultPort;
    }

    public Location toLocation() {
        int p = getPortOrDefault();
        // Location gets a null port only when neither the URL nor the protocol gives one.
        return new Location(protocol, host, p == -1 ? null : String.valueOf(p), path, query);
    }

    public URL toURL() {
        try {
            // Uses port, not getPortOrDefault, so a URL that named no port keeps none.
            // java.net.URL takes -1 as no port. A null file is passed as "".
            return new URL(protocol, host, port, getFile() == null ? "" : getFile());
        } catch (MalformedURLException e) {
            // Rethrown unchecked, so callers need not declare it. The cause is kept.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public Connection getConnection() { return connection; }
    public void setConnection(Connection connection) { this.connection = connection; }

    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public int getDefaultPort() { return defaultPort; }
    public void setDefaultPort(int defaultPort) { this.defaultPort = defaultPort; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }

    public String getProtocolVersion() { return protocolVersion; }
    public void setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; }

    /** The host the client asked for, when a listener sent the request to another host. */
    public String getOriginalHost() { return originalHost; }
    public void setOriginalHost(String originalHost) { this.originalHost = originalHost; }

    public Fields getRequestHeader() { return requestHeader; }
    /**
     * The Fields object is stored, not copied. Changes made to it later show in this event.
     */
    public void setRequestHeader(Fields requestHeader) { this.requestHeader = requestHeader; }

    public Fields getResponseHeader() { return responseHeader; }
    public void setResponseHeader(Fields responseHeader) { this.responseHeader = responseHeader; }

    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientAddress(InetAddress clientAddress) { this.clientAddress = clientAddress; }

    public int getClientPort() { return clientPort; }
    public void setClientPort(int clientPort) { this.clientPort = clientPort; }

    public InetAddress getRemoteAddress() { return remoteAddress; }
    public void setRemoteAddress(InetAddress remoteAddress) { this.remoteAddress = remoteAddress; }

    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int remotePort) { this.remotePort = remotePort; }

    public String getExternalProxyProtocol() { return externalProxyProtocol; }
    public void setExternalProxyProtocol(String externalProxyProtocol) { this.externalProxyProtocol = externalProxyProtocol; }

    public InetAddress getProxyAddress() { return proxyAddress; }
    public void setProxyAddress(InetAddress proxyAddress) { this.proxyAddress = proxyAddress; }

    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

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

    public long getDnsDuration() { return dnsDuration; }
    public void setDnsDuration(long dnsDuration) { this.dnsDuration = dnsDuration; }

    public long getConnectDuration() { return connectDuration; }
    public void setConnectDuration(long connectDuration) { this.connectDuration = connectDuration; }

    public long getSslDuration() { return sslDuration; }
    public void setSslDuration(long sslDuration) { this.sslDuration = sslDuration; }

    public ProxyEventStatus getStatus() { return status; }
    public void setStatus(ProxyEventStatus status) { this.status = status; }

    public Exception getException() { return exception; }
    public void setException(Exception exception) { this.exception = exception; }

    public int getRequestHeaderSize() { return requestHeaderSize; }
    public void setRequestHeaderSize(int requestHeaderSize) { this.requestHeaderSize = requestHeaderSize; }

    public long getRequestSize() { return requestSize; }
    public void setRequestSize(long requestSize) { this.requestSize = requestSize; }

    public int getRequestHandshakeSize() { return requestHandshakeSize; }
    public void setRequestHandshakeSize(int requestHandshakeSize) { this.requestHandshakeSize = requestHandshakeSize; }

    public int getResponseHeaderSize() { return responseHeaderSize; }
    public void setResponseHeaderSize(int responseHeaderSize) { this.responseHeaderSize = responseHeaderSize; }

    public long getResponseSize() { return responseSize; }
    public void setResponseSize(long responseSize) { this.responseSize = responseSize; }

    public int getResponseHandshakeSize() { return responseHandshakeSize; }
    public void setResponseHandshakeSize(int responseHandshakeSize) { this.responseHandshakeSize = responseHandshakeSize; }

    public byte[] getReceivingBuffer() { return receivingBuffer; }
    /**
     * The array itself is kept, not a copy. receivingBufferLength is set on its own, so the caller
     * keeps the two in step.
     */
    public void setReceivingBuffer(byte[] receivingBuffer) { this.receivingBuffer = receivingBuffer; }

    public int getReceivingBufferLength() { return receivingBufferLength; }
    public void setReceivingBufferLength(int receivingBufferLength) { this.receivingBufferLength = receivingBufferLength; }

    public String getClientProposedSslProtocol() { return clientProposedSslProtocol; }
    public void setClientProposedSslProtocol(String clientProposedSslProtocol) { this.clientProposedSslProtocol = clientProposedSslProtocol; }

    public byte[] getClientProposedSslSessionID() { return clientProposedSslSessionID; }
    public void setClientProposedSslSessionID(byte[] clientProposedSslSessionID) { this.clientProposedSslSessionID = clientProposedSslSessionID; }

    public List<String> getClientProposedAlpnProtocols() { return clientProposedAlpnProtocols; }
    /**
     * The list lists here and in the other list setters are stored as given. Changes to the
     * caller's list show through.
     */
    public void setClientProposedAlpnProtocols(List<String> clientProposedAlpnProtocols) { this.clientProposedAlpnProtocols = clientProposedAlpnProtocols; }

    public List<String> getClientProposedCipherSuites() { return clientProposedCipherSuites; }
    public void setClientProposedCipherSuites(List<String> clientProposedCipherSuites) { this.clientProposedCipherSuites = clientProposedCipherSuites; }

    public List<SSLExtension> getClientProposedExtensions() { return clientProposedExtensions; }
    public void setClientProposedExtensions(List<SSLExtension> clientProposedExtensions) { this.clientProposedExtensions = clientProposedExtensions; }

    public String getClientSslProtocol() { return clientSslProtocol; }
    public void setClientSslProtocol(String clientSslProtocol) { this.clientSslProtocol = clientSslProtocol; }

    public String getClientCipherSuite() { return clientCipherSuite; }
    public void setClientCipherSuite(String clientCipherSuite) { this.clientCipherSuite = clientCipherSuite; }

    public byte[] getClientSslSessionID() { return clientSslSessionID; }
    public void setClientSslSessionID(byte[] clientSslSessionID) { this.clientSslSessionID = clientSslSessionID; }

    public List<SSLExtension> getClientExtensions() { return clientExtensions; }
    public void setClientExtensions(List<SSLExtension> clientExtensions) { this.clientExtensions = clientExtensions; }

    public String getSslProtocol() { return sslProtocol; }
    public void setSslProtocol(String sslProtocol) { this.sslProtocol = sslProtocol; }

    public String getCipherSuite() { return cipherSuite; }
    public void setCipherSuite(String cipherSuite) { this.cipherSuite = cipherSuite; }

    public byte[] getSslSessionID() { return sslSessionID; }
    public void setSslSessionID(byte[] sslSessionID) { this.sslSessionID = sslSessionID; }

    public String getAlpnProtocol() { return alpnProtocol; }
    public void setAlpnProtocol(String alpnProtocol) { this.alpnProtocol = alpnProtocol; }

    public byte[] getProposedSslSessionID() { return proposedSslSessionID; }
    public void setProposedSslSessionID(byte[] proposedSslSessionID) { this.proposedSslSessionID = proposedSslSessionID; }

    public List<String> getProposedAlpnProtocols() { return proposedAlpnProtocols; }
    public void setProposedAlpnProtocols(List<String> proposedAlpnProtocols) { this.proposedAlpnProtocols = proposedAlpnProtocols; }

    public List<SSLExtension> getProposedExtensions() { return proposedExtensions; }
    public void setProposedExtensions(List<SSLExtension> proposedExtensions) { this.proposedExtensions = proposedExtensions; }

    public List<SSLExtension> getServerExtensions() { return serverExtensions; }
    public void setServerExtensions(List<SSLExtension> serverExtensions) { this.serverExtensions = serverExtensions; }

    public List<Certificate> getClientCertificates() { return clientCertificates; }
    public void setClientCertificates(List<Certificate> clientCertificates) { this.clientCertificates = clientCertificates; }

    public List<Certificate> getServerCertificates() { return serverCertificates; }
    public void setServerCertificates(List<Certificate> serverCertificates) { this.serverCertificates = serverCertificates; }

    public byte getSslAlert() { return sslAlert; }
    public void setSslAlert(byte sslAlert) { this.sslAlert = sslAlert; }

    public boolean isMapped() { return mapped; }
    public void setMapped(boolean mapped) { this.mapped = mapped; }

    public boolean isTunnel() { return tunnel; }
    public void setTunnel(boolean tunnel) { this.tunnel = tunnel; }

    public boolean isKeptAlive() { return keptAlive; }
    public void setKeptAlive(boolean keptAlive) { this.keptAlive = keptAlive; }

    public boolean isClientKeptAlive() { return clientKeptAlive; }
    public void setClientKeptAlive(boolean clientKeptAlive) { this.clientKeptAlive = clientKeptAlive; }

    public boolean isBufferRequestBody() { return bufferRequestBody; }
    /**
     * One-way: nothing in this class clears it once set. The same holds for setBufferResponseBody
     * and setWantResponseBodyDecoded.
     */
    public void setBufferRequestBody() { this.bufferRequestBody = true; }

    public boolean isBufferResponseBody() { return bufferResponseBody; }
    public void setBufferResponseBody() { this.bufferResponseBody = true; }

    public boolean isWantResponseBodyDecoded() { return wantResponseBodyDecoded; }
    public void setWantResponseBodyDecoded() { this.wantResponseBodyDecoded = true; }

    @Override
    public String toString() {
        // The port is left out when -1. A null method, protocol or host prints as "null".
        return method + " " + protocol + "://" + host + (port == -1 ? "" : ":" + port) + (getFile() == null ? "" : getFile());
    }
}
