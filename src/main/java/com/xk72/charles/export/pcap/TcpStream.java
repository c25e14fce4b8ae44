/*
 * Reassembles one captured TCP connection and replays it as HTTP exchanges. Packets are added in
 * capture order to a client list or a server list. populateSession then gives each packet an
 * absoluteSeq and copies every payload into one byte array per direction, at its offset from that
 * direction's SYN. It then reads requests and responses from the two arrays through an
 * HttpProxyContext that has a SessionProxyListener for the given Session. All packets must be
 * added before populateSession runs, and capture timestamps are mapped back onto stream positions
 * to time each exchange.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.WritableInputReader;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpProxyContext;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http.RequestPorter;
import com.xk72.proxy.io.DiscardOutputStream;
import com.xk72.proxy.io.InputReader;
import com.xk72.proxy.io.OutputWriter;
import com.xk72.proxy.io.ZInputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class TcpStream {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.TCPStream");

    private final ConnectionKey key;
    private final List<TcpPacket> clientPackets = new ArrayList<TcpPacket>();
    private final List<TcpPacket> serverPackets = new ArrayList<TcpPacket>();

    public TcpStream(ConnectionKey key) {
        this.key = key;
    }

    /**
     * Returns the first packet in list order (capture order) whose data ends past seqNumber, or
     * null when none does.
     */
    private static TcpPacket findPacketCovering(List<TcpPacket> packets, long seqNumber) {
        for (TcpPacket tcpEntry : packets) {
            if (tcpEntry.absoluteSeq + tcpEntry.payload.length > seqNumber) {
                return tcpEntry;
            }
        }
        return null;
    }

    /**
     * Finds the capture time for stream position i from the first packet, in capture order, whose
     * absoluteSeq plus payload length exceeds i; returns null if there is none. With packets at
     * 1001 holding 100 bytes and at 1101 holding 50 bytes, position 1100 gives the first packet's
     * time and 1101 the second's.
     */
    private static Date timeAt(List<TcpPacket> packets, long i) {
        TcpPacket tcpPacket = null;
        for (TcpPacket tcpEntry : packets) {
            if (tcpEntry.absoluteSeq + tcpEntry.payload.length > i) {
                tcpPacket = tcpEntry;
                break;
            }
        }
        return (tcpPacket != null) ? new Date(tcpPacket.timestampMillis) : null;
    }

    /**
     * Returns false and adds nothing when either direction lacks a SYN or a packet with a payload
     * array, or spans a negative length or more than Integer.MAX_VALUE. Otherwise it returns true,
     * including when replay stops early on an exception or on a close decision.
     */
    public final boolean populateSession(Session session) {

        boolean logAll = logger.isLoggable(Level.FINE);
        boolean clientSYNFound = false;
        boolean serverSYNFound = false;

        Long clientInitialSeq = null;
        Long serverInitialSeq = null;
        Long clientLastSeq = null;
        Long serverLastSeq = null;

        // Each direction has its own unwrapper because the two sides number their bytes
        // independently; packets are fed in capture order.
        SequenceUnwrapper clientSequenceUnwrapper = new SequenceUnwrapper();
        for (TcpPacket packet : clientPackets) {
            long seqTmp = clientSequenceUnwrapper.unwrap(packet.seqNumber);
            packet.absoluteSeq = seqTmp;
            // If several SYN packets appear, the last one in capture order sets the initial
            // sequence.
            if (packet.syn) {
                if (logAll) {
                    logger.fine("Out #" + packet.seqNumber + " SYN");
                }
                clientSYNFound = true;
                clientInitialSeq = seqTmp;
            }
            if (packet.payload != null) {
                if (logAll) {
                    logger.fine("输出 #" + packet.seqNumber + " 负载 " + packet.payload.length);
                }
                // Keeps the highest payload end; a SYN at 1000 followed by 100 bytes at 1001
                // leaves clientLastSeq at 1101.
                if (clientLastSeq == null || seqTmp + packet.payload.length > clientLastSeq) {
                    clientLastSeq = seqTmp + packet.payload.length;
                }
            }
        }

        SequenceUnwrapper serverSequenceUnwrapper = new SequenceUnwrapper();
        for (TcpPacket packet : serverPackets) {
            long seqTmp = serverSequenceUnwrapper.unwrap(packet.seqNumber);
            packet.absoluteSeq = seqTmp;
            if (packet.syn) {
                if (logAll) {
                    logger.fine("在 #" + packet.seqNumber + " SYN");
                }
                serverSYNFound = true;
                serverInitialSeq = seqTmp;
            }
            if (packet.payload != null) {
                if (logAll) {
                    logger.fine("在 #" + packet.seqNumber + " 负载 " + packet.payload.length);
                }
                if (serverLastSeq == null || seqTmp + packet.payload.length > serverLastSeq) {
                    serverLastSeq = seqTmp + packet.payload.length;
                }
            }
        }

        if (!clientSYNFound || !serverSYNFound || clientLastSeq == null || serverLastSeq == null) {
            return false;
        }

        if (logAll) {
            logger.fine("超出范围: #" + clientInitialSeq + " -> #" + clientLastSeq);
            logger.fine("范围内: #" + serverInitialSeq + " -> #" + serverLastSeq);
        }

        int exchangeCount = 0;
        // The span includes the SYN's own sequence number, so it is one longer than the data: with
        // the numbers above it is 101, while the data fills offsets 0 to 99.
        long clientSpan = clientLastSeq - clientInitialSeq;
        long serverSpan = serverLastSeq - serverInitialSeq;
        // Guards the int casts and array sizes below against negative or oversized spans.
        if (clientSpan < 0 || clientSpan > Integer.MAX_VALUE || serverSpan < 0 || serverSpan > Integer.MAX_VALUE) {
            return false;
        }
        int clientStreamLength = (int) clientSpan;
        int serverStreamLength = (int) serverSpan;

        if (logAll) {
            logger.fine("超长估计: " + clientStreamLength);
            logger.fine("长度估算: " + serverStreamLength);
        }

        byte[] clientStreamData = new byte[clientStreamLength];
        byte[] serverStreamData = new byte[serverStreamLength];
        int j = 0;

        for (TcpPacket tcpEntry : clientPackets) {
            byte[] bytes = tcpEntry.payload;
            if (bytes.length > 0) {
                // The first data byte follows the SYN, so a payload at sequence S lands at S minus
                // initial minus 1; a packet at 1001 with initial 1000 goes to offset 0.
                long start = tcpEntry.absoluteSeq - clientInitialSeq - 1;
                // Data from before the SYN or past the array is dropped; retransmissions overwrite
                // the same offsets, and gaps stay as zero bytes.
                if (start >= 0 && start + bytes.length <= clientStreamData.length) {
                    int offset = (int) start;

                    System.arraycopy(bytes, 0, clientStreamData, offset, bytes.length);
                    // j is the high-water mark of filled bytes and limits the readable client
                    // stream, which leaves out the extra trailing slot that the span adds.
                    j = Math.max(j, offset + bytes.length);
                }
            }
        }

        int capacity = 0;
        for (TcpPacket tcpEntry : serverPackets) {
            byte[] bytes = tcpEntry.payload;
            if (bytes.length > 0) {
                long start = tcpEntry.absoluteSeq - serverInitialSeq - 1;
                if (start >= 0 && start + bytes.length <= serverStreamData.length) {
                    int i = (int) start;
                    System.arraycopy(bytes, 0, serverStreamData, i, bytes.length);
                    // This is the same high-water mark for the server side.
                    capacity = Math.max(capacity, i + bytes.length);
                }
            }
        }

        ProxyContext proxyContext = new HttpProxyContext();
        // Every replayed exchange reports to this context, whose listener is bound to the given
        // session.
        proxyContext.addListener(new SessionProxyListener(session));
        ProxyEvent proxyEvent = null;

        // The byte count each stream reports is added to the initial sequence to find the packet,
        // and so the capture time, for a point in the stream.
        final ZInputStream clientStream = new ZInputStream(new ByteArrayInputStream(clientStreamData, 0, j));
        final ZInputStream serverStream = new ZInputStream(new ByteArrayInputStream(serverStreamData, 0, capacity));
        final InputReader clientReader = new InputReader(clientStream);
        final InputReader serverReader = new InputReader(serverStream);

        boolean closeAfter = false;

        // Each pass replays one request and its response; the loop ends when no further request
        // headers arrive, when the response says the connection closes, or on an exception.
        while (true) {
            proxyEvent = new ProxyEvent(proxyContext);
            try {
                // In the first pass the count is 0, so with initial 1000 the lookup at 1000 picks
                // the first packet ending past it, such as the one at 1001.
                Date requestStartTime = timeAt(clientPackets, clientInitialSeq + clientStream.getBytesRead());
                proxyEvent.setStartTime(requestStartTime);
                proxyEvent.setRequestBeginTime(requestStartTime);
                proxyEvent.setClientAddress(key.clientAddress);
                proxyEvent.setClientPort(key.clientPort);
                // Every exchange after the first on this connection is marked as kept alive.
                proxyEvent.setKeptAlive(exchangeCount > 0);
                proxyEvent.setClientKeptAlive(exchangeCount > 0);

                HttpFields requestFields = null;
                try {
                    requestFields = clientReader.readHeaders(true);
                }
                catch (EOFException eof) {
                    closeAfter = true;
                    break;
                }

                proxyContext.onRequestHeader(proxyEvent);
                proxyEvent.setRequestHeader(requestFields);
                proxyEvent.setMethod(requestFields.getRequestMethod());
                proxyEvent.setProtocolVersion(requestFields.getRequestProtocolVersion());

                String requestString = requestFields.getRequestString();
                try {
                    URL parsedURL = UrlUtil.toUrl(requestString);
                    proxyEvent.setProtocol(parsedURL.getProtocol());
                    proxyEvent.setHost(parsedURL.getHost());
                    proxyEvent.setPort(parsedURL.getPort());
                    proxyEvent.setPath(parsedURL.getPath());
                    proxyEvent.setQuery(parsedURL.getQuery());
                }

                catch (MalformedURLException malformedURLException) {
                    // If the request string does not parse as a URL, the scheme becomes http and
                    // the host comes from the Host header: "example.com:8080" gives host
                    // example.com and port 8080, and a non-numeric port gives -1. Without a Host
                    // header, the server address and port from the connection key are used.
                    proxyEvent.setProtocol("http");
                    proxyEvent.setFile(requestString);

                    String hostname = requestFields.getHost();
                    if (hostname != null) {
                        int portSep = hostname.indexOf(':');
                        if (portSep != -1) {
                            proxyEvent.setHost(hostname.substring(0, portSep));
                            try {
                                proxyEvent.setPort(Integer.parseInt(hostname.substring(portSep + 1)));
                            }
                            catch (NumberFormatException nfe) {
                                proxyEvent.setPort(-1);
                            }
                        }
                        else {
                            proxyEvent.setHost(hostname);
                            proxyEvent.setPort(-1);
                        }
                    }
                    else {
                        proxyEvent.setHost(key.serverAddress.getHostAddress());
                        proxyEvent.setPort(key.serverPort);
                    }
                }

                try {
                    // A protocol that HttpUtils does not support leaves the default port unset,
                    // and the exchange goes on.
                    int defaultPort = HttpUtils.getDefaultPort(proxyEvent.getProtocol());
                    proxyEvent.setDefaultPort(defaultPort);
                }
                catch (HttpUtils.UnsupportedProtocolException cannotWeDoLittle) {
                }

                proxyContext.onRequestParsed(proxyEvent);
                proxyContext.onBeforeConnect(proxyEvent);
                proxyContext.onConnect(proxyEvent);

                proxyEvent.setRemoteAddress(key.serverAddress);
                proxyEvent.setRemotePort(key.serverPort);
                // Response bytes come from serverReader, and everything the porter writes goes to
                // a DiscardOutputStream.
                final WritableInputReader emptyOutput = new WritableInputReader(null, null, serverReader, new OutputWriter(new DiscardOutputStream()));
                final RequestPorter requestPorter = new RequestPorter(proxyContext, proxyEvent, clientReader, new OutputWriter(new DiscardOutputStream()), emptyOutput, false, true);
                requestPorter.sendRequest(requestFields, false, false);

                // Uses the position just before the current byte count, that of the last byte
                // consumed.
                Date requestEndTime = timeAt(clientPackets, clientInitialSeq + (int) clientStream.getBytesRead() - 1);

                Date responseStartTime = timeAt(serverPackets, serverInitialSeq + (int) serverStream.getBytesRead());
                HttpFields responseFields = requestPorter.readResponseHeader(false);
                // A true result means the response ends the connection, so this stream yields no
                // further exchanges.
                closeAfter = requestPorter.transferResponse(requestFields, responseFields, false, false, false);
                Date responseEndTime = timeAt(serverPackets, serverInitialSeq + (int) serverStream.getBytesRead() - 1);

                // The five times are set again after the transfer calls, just before onComplete.
                proxyEvent.setStartTime(requestStartTime);
                proxyEvent.setRequestBeginTime(requestStartTime);
                proxyEvent.setRequestCompleteTime(requestEndTime);
                proxyEvent.setResponseBeginTime(responseStartTime);
                proxyEvent.setEndTime(responseEndTime);

                proxyContext.onComplete(proxyEvent);

                if (closeAfter) {
                    return true;
                }

            }
            catch (IOException e) {
                // An I/O or proxy failure is stored on the event, reported through eventFailed,
                // and ends the replay of this connection.
                logger.log(Level.WARNING, e.toString(), e);
                proxyEvent.setException(e);

                try {
                    proxyContext.eventFailed(proxyEvent);
                }
                catch (ProxyException pe) {
                    // ignored
                }
                return true;
            }
            catch (ProxyException e) {
                logger.log(Level.WARNING, e.toString(), e);
                proxyEvent.setException(e);

                try {
                    proxyContext.eventFailed(proxyEvent);
                }
                catch (ProxyException pe) {
                    // ignored
                }
                return true;
            }

            // Counted only once an exchange has finished without closing the connection.
            exchangeCount++;
        }
        return true;
    }

    /**
     * There is no duplicate check; packets must arrive in capture order, because unwrapping and
     * time lookups both walk the list in that order.
     */
    public final void addClientPacket(TcpPacket entry) {
        clientPackets.add(entry);
    }

    public final void addServerPacket(TcpPacket entry) {
        serverPackets.add(entry);
    }

    public final ConnectionKey getKey() {
        return key;
    }
}
