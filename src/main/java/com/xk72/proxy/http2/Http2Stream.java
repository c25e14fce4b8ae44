package com.xk72.proxy.http2;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.InputReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * One stream of an HTTP/2 client connection, seen by the request handling as a client session: its
 * input is the request body from the DATA frames, and the HTTP/1 response written to its output
 * goes to the client as HEADERS and DATA frames.
 */
final class Http2Stream {
    /** Fields that belong to one HTTP/1 connection and have no place in HTTP/2. */
    private static final List<String> CONNECTION_FIELDS = Arrays.asList("connection", "keep-alive", "proxy-connection",
            "transfer-encoding", "upgrade");

    final int id;
    /** The client's window for this stream; guarded by the connection. */
    int window;
    private final Http2ProxyHandler connection;
    private final ClientSession session;
    private final Deque<byte[]> received = new ArrayDeque<>();
    private boolean inputEnded;
    private boolean reset;
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    /** The last four bytes of the head written, to see where it ends. */
    private int tail;
    private boolean headSent;

    Http2Stream(Http2ProxyHandler connection, int id, int window, ClientSession tls) {
        this.connection = connection;
        this.id = id;
        this.window = window;
        // The session reads this stream's request body and writes its response, but keeps the TLS
        // socket and connection of the client.
        this.session = new ClientSession(tls.getSocket(), new Body(), new Response());
        session.setConnection(tls.getConnection());
    }

    ClientSession getSession() {
        return session;
    }

    /** Takes request body bytes; false when the stream takes no more. */
    synchronized boolean receive(byte[] b, int off, int len) {
        if (inputEnded || reset) {
            return false;
        }
        if (len > 0) {
            // Copied so that the caller can reuse b once this returns.
            received.add(Arrays.copyOfRange(b, off, off + len));
            notifyAll();
        }
        return true;
    }

    synchronized void endInput() {
        inputEnded = true;
        notifyAll();
    }

    synchronized void reset() {
        reset = true;
        notifyAll();
    }

    synchronized boolean isReset() {
        return reset;
    }

    /** Ends the stream after its exchange: END_STREAM, or a reset when no response went out. */
    void finish() {
        try {
            if (isReset()) {
                return;
            }
            if (headSent) {
                connection.writeFrame(Http2ProxyHandler.DATA, Http2ProxyHandler.END_STREAM, id, new byte[0], 0, 0);
            } else {
                // INTERNAL_ERROR
                connection.writeFrame(Http2ProxyHandler.RST_STREAM, 0, id, new byte[]{0, 0, 0, 2}, 0, 4);
            }
        } catch (IOException e) {
            // the connection is gone
        }
    }

    /** The request body; what is read is given back to the client's window. */
    private final class Body extends InputStream {
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int n;
            boolean ended;
            synchronized (Http2Stream.this) {
                // Woken by receive, endInput or reset; the loop tests again after each wakeup.
                while (received.isEmpty() && !inputEnded && !reset) {
                    try {
                        Http2Stream.this.wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                // Tested before the queue, so bytes still queued are dropped once the stream is
                // reset.
                if (reset) {
                    throw new EOFException("HTTP/2流已重置");
                }
                if (received.isEmpty()) {
                    return -1;
                }
                byte[] chunk = received.peek();
                n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, b, off, n);
                pos += n;
                if (pos == chunk.length) {
                    received.poll();
                    pos = 0;
                }
                ended = inputEnded;
            }
            // Called outside the stream's lock. Once the input has ended, 0 is passed instead of
            // the stream id, since no more DATA comes on this stream.
            connection.credit(ended ? 0 : id, n);
            return n;
        }
    }

    /** Takes the HTTP/1 response: each head becomes a HEADERS frame, the body DATA frames. */
    private final class Response extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (isReset()) {
                throw new SocketException("HTTP/2流已重置");
            }
            int end = off + len;
            // Until a final head has gone out, bytes go one at a time into head; the rest of the
            // buffer after it is body.
            while (off < end && !headSent) {
                head.write(b[off]);
                // Shifting keeps exactly the last four bytes in the int; 0x0d0a0d0a is CR LF CR
                // LF, the empty line that ends a head.
                tail = tail << 8 | b[off++] & 0xff;
                if (tail == 0x0d0a0d0a) {
                    sendHead();
                }
            }
            // Body bytes go out as written, without buffering here.
            if (off < end) {
                connection.writeData(Http2Stream.this, b, off, end - off);
            }
        }

        private void sendHead() throws IOException {
            HttpFields response = new InputReader(new ByteArrayInputStream(head.toByteArray())).readHeaders(false);
            // Cleared so that the head after an interim one starts empty.
            head.reset();
            tail = 0;
            Fields fields = new Fields();
            fields.addField(":status", String.valueOf(response.getResponseStatus()));
            for (int i = 0; i < response.getFieldCount(); i++) {
                // HTTP/2 needs lower-case names and forbids connection-specific fields.
                String name = response.getFieldName(i).toLowerCase();
                if (!CONNECTION_FIELDS.contains(name)) {
                    fields.addField(name, response.getFieldValue(i));
                }
            }
            connection.writeHeaders(id, fields);
            // an interim (1xx) head is followed by another
            headSent = response.getResponseStatus() >= 200;
        }
    }
}
