package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;
import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpProxyHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/**
 * HTTP/2 with the client on a decrypted connection whose client chose h2 by ALPN: reads the frames,
 * and runs each stream's request on a thread of its own as one request of the decrypted connection,
 * through an HttpProxyHandler; the response goes back as HEADERS and DATA frames. The server side
 * stays HTTP/1.1, so no server push ever reaches the client.
 */
public final class Http2ProxyHandler {
    private static final Logger logger = Logger.getLogger("com.xk72.proxy.http2.Http2ProxyHandler");
    /**
     * Every HTTP/2 client connection must begin with these bytes.
     */
    private static final byte[] PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(ISO_8859_1);
    /**
     * Frame types and flag bits as HTTP/2 defines them. ACK and END_STREAM share bit 0x1, and the
     * frame type decides which one it means.
     */
    static final int DATA = 0, HEADERS = 1, RST_STREAM = 3, SETTINGS = 4, PING = 6, GOAWAY = 7, WINDOW_UPDATE = 8, CONTINUATION = 9;
    static final int END_STREAM = 0x1, ACK = 0x1, END_HEADERS = 0x4, PADDED = 0x8, PRIORITY = 0x20;

    private final HttpProxyHandler parent;
    private final ClientSession session;
    private final ProxyEvent connect;
    private final DataInputStream in;
    private final OutputStream out;
    private final Decoder decoder = new Decoder(65536, 4096);
    private final Encoder encoder = new Encoder(4096);
    private final Map<Integer, Http2Stream> streams = new ConcurrentHashMap<>();
    /** Handlers between streams, each keeping its remote connection for the next. */
    private final Deque<HttpProxyHandler> idle = new ArrayDeque<>();
    private final List<Thread> threads = new ArrayList<>();
    private int lastStreamId;
    /** Guarded by this: the windows for sending and the client's settings. */
    private int connectionWindow = 65535;
    private int initialWindow = 65535;
    private int maxFrame = 16384;
    private volatile boolean closed;
    /** Guarded by out: a header table size the client set, applied at the next header block. */
    private int tableSize = -1;

    public Http2ProxyHandler(HttpProxyHandler parent, ClientSession session, ProxyEvent connect) {
        this.parent = parent;
        this.session = session;
        this.connect = connect;
        this.in = new DataInputStream(session.getInput());
        // Room for one full default-size frame and its 9-byte head.
        this.out = new BufferedOutputStream(session.getOutputStream(), 16384 + 9);
    }

    /** Whether the client of this decrypted session chose HTTP/2 by ALPN. */
    public static boolean isNegotiated(ClientSession session) {
        return session.getSocket() instanceof SSLSocket && "h2".equals(((SSLSocket) session.getSocket()).getApplicationProtocol());
    }

    /**
     * Server push is never forwarded to an HTTP/2 client (the server side is HTTP/1.1); the reason is
     * noted on an HTTP/2 event whose server one of the locations matches, whose pushes it would refuse.
     */
    public static void disablePushPromises(ProxyEvent event, Collection<?> locations, String reason) {
        if (!(event.getRequestHeader() instanceof Http2Fields) || locations == null) {
            return;
        }
        for (Object item : locations) {
            Location pattern = item instanceof RewriteTool && ((RewriteTool) item).isEnabled() ? ((RewriteTool) item).getLocation() : null;
            // a pushed resource comes from the same server, on any path
            if (pattern != null && LocationMatcher.matches(event.toLocation(),
                    new Location(pattern.getProtocol(), pattern.getHost(), pattern.getPort(), null, null))) {
                event.addToListAttribute("com.xk72.charles.NOTES", reason);
                return;
            }
        }
    }

    /** Serves the connection until the client closes it; the streams still open are answered first. */
    public void serve() {
        if (connect.getConnection() != null) {
            connect.getConnection().setType(Connection.Type.HTTP2);
        }
        try {
            byte[] preface = new byte[PREFACE.length];
            in.readFully(preface);
            if (!Arrays.equals(preface, PREFACE)) {
                throw new IOException("无效的HTTP/2连接前言");
            }
            // at most 100 streams at once, as each has a thread
            writeFrame(SETTINGS, 0, 0, new byte[]{0, 3, 0, 0, 0, 100}, 0, 6);
            readFrames();
        } catch (IOException e) {
            logger.log(Level.FINE, "HTTP/2连接结束: " + e, e);
        } finally {
            // Open streams are reset and closed is set so writers blocked in writeData wake and
            // throw. Idle handlers are closed only after every stream thread has joined, so none
            // is pushed after the clear.
            for (Http2Stream stream : streams.values()) {
                stream.reset();
            }
            synchronized (this) {
                closed = true;
                notifyAll();
            }
            for (Thread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (idle) {
                idle.forEach(HttpProxyHandler::closeRemote);
                idle.clear();
            }
        }
    }

    private void readFrames() throws IOException {
        byte[] head = new byte[9];
        while (true) {
            int length;
            try {
                length = readHead(head);
            } catch (EOFException e) {
                return;
            }
            int type = head[3] & 0xff;
            int flags = head[4] & 0xff;
            // The top bit of a stream id is reserved and masked off.
            int id = readInt(head, 5) & 0x7fffffff;
            // The payload is read in full even for ignored frames, so the next read starts at a
            // frame head.
            byte[] payload = new byte[length];
            in.readFully(payload);
            Http2Stream stream = streams.get(id);
            switch (type) {
                case DATA:
                    onData(stream, id, flags, payload);
                    break;
                case HEADERS:
                    onHeaders(stream, id, flags, payload);
                    break;
                case RST_STREAM:
                    if (stream != null) {
                        stream.reset();
                        synchronized (this) {
                            // Wakes writers waiting in writeData so they see the reset and stop.
                            notifyAll();
                        }
                    }
                    break;
                case SETTINGS:
                    if ((flags & ACK) == 0) {
                        onSettings(payload);
                    }
                    break;
                case PING:
                    if ((flags & ACK) == 0) {
                        // A PING is answered with the same payload and ACK set.
                        writeFrame(PING, ACK, 0, payload, 0, payload.length);
                    }
                    break;
                case GOAWAY:
                    // no new streams follow; those open are still answered
                    logger.fine("客户端发送了GOAWAY: " + session.getSocket().getRemoteSocketAddress());
                    break;
                case WINDOW_UPDATE:
                    // Id 0 is the connection window, any other id a stream's.
                    onWindowUpdate(stream, id, readInt(payload, 0) & 0x7fffffff);
                    break;
                default:
                    // PRIORITY and unknown frame types are ignored
            }
        }
    }

    private int readHead(byte[] head) throws IOException {
        in.readFully(head);
        return (head[0] & 0xff) << 16 | (head[1] & 0xff) << 8 | head[2] & 0xff;
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    private void onData(Http2Stream stream, int id, int flags, byte[] payload) throws IOException {
        // A pad-length byte and that many pad bytes are not data. With PADDED, 10 bytes of payload
        // and a first byte of 3, the data is 6 bytes from offset 1.
        int off = (flags & PADDED) != 0 ? 1 : 0;
        int len = payload.length - off - (off == 1 ? payload[0] & 0xff : 0);
        if (stream == null || !stream.receive(payload, off, len)) {
            // nobody reads it: the window is given back at once
            credit(0, payload.length);
        } else {
            // Flow control counts the whole payload, so padding is credited back here. The data
            // bytes themselves are not credited here.
            credit(id, payload.length - len);
        }
        if (stream != null && (flags & END_STREAM) != 0) {
            stream.endInput();
        }
    }

    private void onHeaders(Http2Stream stream, int id, int flags, byte[] payload) throws IOException {
        // Skips the pad-length byte and the 5 priority bytes. The padding is cut from the end.
        int off = ((flags & PADDED) != 0 ? 1 : 0) + ((flags & PRIORITY) != 0 ? 5 : 0);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(payload, off, payload.length - off - ((flags & PADDED) != 0 ? payload[0] & 0xff : 0));
        byte[] head = new byte[9];
        // CONTINUATION frames follow until END_HEADERS. Any other frame between them ends the
        // connection.
        while ((flags & END_HEADERS) == 0) {
            byte[] more = new byte[readHead(head)];
            in.readFully(more);
            if ((head[3] & 0xff) != CONTINUATION) {
                throw new IOException("HEADERS之后应为CONTINUATION帧");
            }
            block.write(more);
            flags |= head[4] & END_HEADERS;
        }
        Http2Fields fields = new Http2Fields();
        // Every header block is decoded, trailers too and in order, since the HPACK table is
        // shared by the whole connection.
        decoder.decode(new ByteArrayInputStream(block.toByteArray()),
                (name, value, sensitive) -> fields.addField(new String(name, ISO_8859_1), new String(value, ISO_8859_1)));
        decoder.endHeaderBlock();
        boolean endStream = (flags & END_STREAM) != 0;
        // A head for a known stream, or for an id not above the last, opens nothing.
        if (stream != null || id <= lastStreamId) {
            // trailers: they end the request body and are not passed on
            if (stream != null && endStream) {
                stream.endInput();
            }
            return;
        }
        lastStreamId = id;
        synchronized (this) {
            // initialWindow is read under the lock that onSettings changes it with.
            stream = new Http2Stream(this, id, initialWindow, session);
        }
        // Ended before the thread starts, so a request without a body never waits for one.
        if (endStream) {
            stream.endInput();
        }
        streams.put(id, stream);
        Http2Stream started = stream;
        // Client stream ids are odd and start at 1, so every stream after the first counts as a
        // later request on a kept-alive connection.
        boolean keptAlive = id > 1;
        Thread thread = new Thread(() -> run(started, fields, keptAlive), "HTTP/2流 " + id + " " + session.getSocket().getRemoteSocketAddress());
        thread.setDaemon(true);
        // Finished threads are dropped so the list does not grow over a long connection.
        threads.removeIf(t -> !t.isAlive());
        threads.add(thread);
        thread.start();
    }

    /** One stream's request, as a request of the decrypted connection. */
    private void run(Http2Stream stream, Http2Fields request, boolean keptAlive) {
        HttpProxyHandler handler = null;
        boolean reusable = false;
        try {
            if ("CONNECT".equalsIgnoreCase(request.getRequestMethod())) {
                // no tunnel inside a stream: it is reset
                return;
            }
            if (request.getField("Content-Length") == null) {
                // a body of unknown length is read whole, so the server can be told its length
                byte[] body = stream.getSession().getInput().readAllBytes();
                if (body.length > 0) {
                    request.setField("content-length", String.valueOf(body.length));
                    stream.getSession().getInput().unread(body, 0, body.length);
                }
            }
            synchronized (idle) {
                // An idle handler is reused with its remote connection when there is one.
                handler = idle.isEmpty() ? parent.newStreamHandler() : idle.pop();
            }
            reusable = handler.serveRequest(stream.getSession(), request, "https", connect.getHost(), connect.getPort(), null, connect, keptAlive);
        } catch (Exception e) {
            logger.log(Level.FINE, "HTTP/2流 " + stream.id + " 失败: " + e, e);
        } finally {
            // Runs whatever happened. A handler is kept only if it said it can serve again and the
            // connection is still open, or else its remote connection is closed.
            stream.finish();
            streams.remove(stream.id);
            if (handler != null) {
                synchronized (idle) {
                    if (reusable && !closed) {
                        idle.push(handler);
                    } else {
                        handler.closeRemote();
                    }
                }
            }
        }
    }

    private void onSettings(byte[] payload) throws IOException {
        // Each entry is a 2-byte id and a 4-byte value, and a partial entry at the end is ignored.
        // Id 1 is the header table size, 4 the initial window, 5 the maximum frame size. Others
        // are ignored.
        for (int i = 0; i + 6 <= payload.length; i += 6) {
            int key = (payload[i] & 0xff) << 8 | payload[i + 1] & 0xff;
            int value = readInt(payload, i + 2);
            if (key == 1) {
                synchronized (out) {
                    // Applied by writeHeaders under the same lock, since a table size update must
                    // open a header block.
                    tableSize = value;
                }
            } else if (key == 4) {
                synchronized (this) {
                    for (Http2Stream stream : streams.values()) {
                        // Open streams shift by the difference and may go below 0. Going from
                        // 65535 to 131072 adds 65537 to each.
                        stream.window += value - initialWindow;
                    }
                    initialWindow = value;
                    notifyAll();
                }
            } else if (key == 5) {
                synchronized (this) {
                    maxFrame = value;
                }
            }
        }
        // Acknowledged only after every entry is applied.
        writeFrame(SETTINGS, ACK, 0, new byte[0], 0, 0);
    }

    private synchronized void onWindowUpdate(Http2Stream stream, int id, int increment) {
        if (id == 0) {
            connectionWindow += increment;
        } else if (stream != null) {
            stream.window += increment;
        }
        // Writers waiting for window in writeData wake and try again.
        notifyAll();
    }

    /** Gives n bytes of window back to the client, on the connection and, unless id is 0, the stream. */
    void credit(int id, int n) throws IOException {
        // A 31-bit big-endian increment. The connection is always credited, and the stream too
        // unless id is 0.
        if (n > 0) {
            byte[] increment = {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
            writeFrame(WINDOW_UPDATE, 0, 0, increment, 0, 4);
            if (id != 0) {
                writeFrame(WINDOW_UPDATE, 0, id, increment, 0, 4);
            }
        }
    }

    void writeFrame(int type, int flags, int id, byte[] b, int off, int len) throws IOException {
        // A whole frame is written under the out lock so frames from stream threads never
        // interleave. Each frame is flushed at once.
        synchronized (out) {
            out.write(new byte[]{(byte) (len >> 16), (byte) (len >> 8), (byte) len, (byte) type, (byte) flags,
                    (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
            out.write(b, off, len);
            out.flush();
        }
    }

    /** A head as HEADERS and, when it is larger than a frame, CONTINUATION frames. */
    void writeHeaders(int id, Fields fields) throws IOException {
        // The header block is encoded and written under the out lock. The encoder's table is
        // shared, and no other frame may come between HEADERS and its CONTINUATIONs. The lock
        // order is out, then this, and writeData never holds this while writing.
        synchronized (out) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            if (tableSize >= 0) {
                // Capped at 4096, the table size the encoder was made with.
                encoder.setMaxHeaderTableSize(block, Math.min(tableSize, 4096));
                tableSize = -1;
            }
            for (int i = 0; i < fields.getFieldCount(); i++) {
                String value = fields.getFieldValue(i);
                encoder.encodeHeader(block, fields.getFieldName(i).getBytes(ISO_8859_1),
                        (value == null ? "" : value).getBytes(ISO_8859_1), false);
            }
            byte[] b = block.toByteArray();
            int frame;
            synchronized (this) {
                frame = maxFrame;
            }
            int off = 0;
            // do-while, so an empty block still sends one HEADERS frame with END_HEADERS. A
            // 40000-byte block at 16384 goes as 16384, 16384 and 7232 bytes, the last with
            // END_HEADERS.
            do {
                int n = Math.min(frame, b.length - off);
                writeFrame(off == 0 ? HEADERS : CONTINUATION, off + n == b.length ? END_HEADERS : 0, id, b, off, n);
                off += n;
            } while (off < b.length);
        }
    }

    /** Body bytes as DATA frames, as the client's windows allow. */
    void writeData(Http2Stream stream, byte[] b, int off, int len) throws IOException {
        // Each frame is bounded by the frame size and both windows. With len 50000, frame 16384,
        // connection window 10000 and stream window 65535, 10000 bytes go. It waits while either
        // window is 0 or below, and throws once the connection is closed or the stream reset. The
        // windows are debited under the lock before the frame is written outside it.
        while (len > 0) {
            int n;
            synchronized (this) {
                while (true) {
                    if (closed || stream.isReset()) {
                        throw new SocketException("HTTP/2流已关闭");
                    }
                    n = Math.min(len, Math.min(maxFrame, Math.min(connectionWindow, stream.window)));
                    if (n > 0) {
                        break;
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                connectionWindow -= n;
                stream.window -= n;
            }
            writeFrame(DATA, 0, stream.id, b, off, n);
            off += n;
            len -= n;
        }
    }
}
