package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.WritableInputReader;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.io.InputReader;
import com.xk72.proxy.io.OutputWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Carries one HTTP/1 exchange between the client and the remote side: the request head and body
 * out, the response head and body back, telling the listeners as it goes. A body is passed on as
 * it arrives, unless a listener asked for it buffered (to see or change it whole first).
 */
public class RequestPorter {
    /**
     * Removed from every forwarded head. With an upgrade, Upgrade and Connection stay so the
     * handshake reaches the other side.
     */
    private static final String[] HOP_BY_HOP = {"Connection", "Keep-Alive", "Proxy-Connection", "Proxy-Authorization", "TE", "Trailer", "Upgrade"};

    private final ProxyContext context;
    private final ProxyEvent event;
    private final InputReader clientInput;
    private final OutputWriter clientOutput;
    private final WritableInputReader remote;
    private final boolean absoluteUri;
    private final boolean keepRequestLine;
    private boolean remoteWillClose;
    private boolean responseStarted;

    /**
     * absoluteUri: the request goes to an upstream HTTP proxy; keepRequestLine: the request head is
     * passed on as read (a recorded stream replayed).
     */
    public RequestPorter(ProxyContext context, ProxyEvent event, InputReader clientInput, OutputWriter clientOutput,
                         WritableInputReader remote, boolean absoluteUri, boolean keepRequestLine) {
        this.context = context;
        this.event = event;
        this.clientInput = clientInput;
        this.clientOutput = clientOutput;
        this.remote = remote;
        this.absoluteUri = absoluteUri;
        this.keepRequestLine = keepRequestLine;
    }

    /** Whether the remote side ends the connection after this response. */
    public boolean isRemoteWillClose() {
        return remoteWillClose;
    }

    /** Whether anything of the response was written to the client. */
    public boolean isResponseStarted() {
        return responseStarted;
    }

    /** Sends the request head and body; upgrade keeps the Upgrade headers, close asks the server to close. */
    public void sendRequest(HttpFields request, boolean upgrade, boolean close) throws IOException, ProxyException {
        event.setStatus(ProxyEventStatus.SENDING_REQUEST);
        boolean chunked = isChunked(request);
        // A negative length becomes 0, so a request body without chunking is never read until the
        // connection ends.
        long length = chunked ? -1 : Math.max(0, request.getLongField("Content-Length"));
        byte[] body = null;
        if (event.isBufferRequestBody()) {
            // filters on the whole request (breakpoints) may change its head: build the head after them
            setBuffer(readBody(clientInput, chunked, length, false));
            context.onRequest(event);
            // Read after the listeners ran, since they may have replaced or shortened the buffer.
            body = bufferBytes();
        }
        // Listeners may have put a new head on the event. Either head is copied so the changes
        // below leave it untouched.
        HttpFields out = event.getRequestHeader() instanceof HttpFields ? (HttpFields) event.getRequestHeader() : request;
        // an HTTP/2 request goes on to the server as HTTP/1.1
        boolean h2 = out instanceof Http2Fields;
        out = h2 ? ((Http2Fields) out).toHttp1Request() : out.clone();
        if (!keepRequestLine) {
            out.setRequestFields(event.getMethod(), event.getProtocol(), event.getHost(), event.getPort(), event.getFile(),
                    h2 ? "HTTP/1.1" : event.getProtocolVersion(), absoluteUri);
            removeHopByHop(out, upgrade);
            if (close) {
                out.setField("Connection", "close");
            }
            if (absoluteUri && remote instanceof ConnectRemoteConnection) {
                String auth = ConnectRemoteConnection.proxyAuthorization(((ConnectRemoteConnection) remote).getHttpProxy());
                if (auth != null) {
                    out.setField("Proxy-Authorization", auth);
                }
            }
        }
        if (body != null) {
            out.removeField("Transfer-Encoding");
            // The body now goes with a fixed length. The field is added only for a body, a body
            // that was chunked, or a request that already gave a length, so a bodiless GET gains
            // no "Content-Length: 0".
            if (body.length > 0 || chunked || request.getField("Content-Length") != null) {
                out.setField("Content-Length", String.valueOf(body.length));
            }
            writeHead(remote.output, out, true);
            remote.output.write(body);
            event.setRequestSize(body.length);
        } else {
            writeHead(remote.output, out, true);
            // When streamed, the listeners hear of the request only after the whole body has
            // passed.
            event.setRequestSize(relayBody(clientInput, remote.output, chunked, length, true, false));
            context.onRequest(event);
        }
        remote.output.flush();
        event.setRequestCompleteTime(new Date());
    }

    /** Reads the response head; forwardInterim passes 100 Continue and the like on to the client. */
    public HttpFields readResponseHeader(boolean forwardInterim) throws IOException, ProxyException {
        event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_HEADER);
        HttpFields response;
        while (true) {
            try {
                response = remote.input.readHeaders(false);
            } catch (EOFException e) {
                // No response head arrived, so this connection cannot be used again.
                remoteWillClose = true;
                throw new RemoteServerClosedConnectionException();
            }
            int status = response.getResponseStatus();
            // Interim 1xx heads go to the client and the loop reads on. 101 is final, since the
            // connection changes protocol after it. Without forwardInterim, the first head is
            // returned whatever its status.
            if (!forwardInterim || status < 100 || status >= 200 || status == 101) {
                break;
            }
            responseStarted = true;
            writeHead(clientOutput, response, false);
            clientOutput.flush();
        }
        event.setResponseBeginTime(new Date());
        event.setResponseHeader(response);
        event.setResponseHeaderSize(response.toByteArray().length);
        context.onResponseHeader(event);
        return response;
    }

    /**
     * Passes the response on to the client. Returns whether the client connection must close after
     * it: the client asked for that, the body ends with the connection, or an HTTP/1.0 client.
     */
    public boolean transferResponse(HttpFields request, HttpFields response, boolean clientClose, boolean upgrade, boolean http10Client)
            throws IOException, ProxyException {
        event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE_BODY);
        int status = response.getResponseStatus();
        String version = response.getResponseProtocolVersion();
        // |= keeps a close already known. HTTP/1.0 closes unless it says keep-alive.
        remoteWillClose |= "close".equalsIgnoreCase(response.getField("Connection"))
                || "HTTP/1.0".equals(version) && !"keep-alive".equalsIgnoreCase(response.getField("Connection"));
        // These responses have no body whatever their fields say, so nothing is read for them.
        boolean noBody = "HEAD".equalsIgnoreCase(event.getMethod()) || status / 100 == 1 || status == 204 || status == 304
                || "CONNECT".equalsIgnoreCase(event.getMethod()) && status / 100 == 2;
        boolean chunked = !noBody && isChunked(response);
        long length = noBody ? 0 : chunked ? -1 : response.getLongField("Content-Length");
        // With neither chunking nor a length, the body ends only when the server closes. The
        // client can see that end only if its own connection closes too, except after an upgrade,
        // where the connection carries the new protocol.
        boolean untilClose = length < 0 && !chunked;
        if (untilClose) {
            remoteWillClose = true;
        }
        boolean close = clientClose || http10Client || untilClose && !upgrade;

        HttpFields out = (event.getResponseHeader() instanceof HttpFields ? (HttpFields) event.getResponseHeader() : response).clone();
        removeHopByHop(out, upgrade);
        if (event.isBufferResponseBody() || event.isWantResponseBodyDecoded()) {
            byte[] body = readBody(remote.input, chunked, length, true);
            // The size as received, before any decoding.
            event.setResponseSize(body.length);
            byte[] encoded = body;
            if (event.isWantResponseBodyDecoded()) {
                body = decode(out.getField("Content-Encoding"), body);
            }
            setBuffer(body);
            context.onResponse(event);
            // The listeners may have replaced the head, so it is picked and stripped again.
            out = (event.getResponseHeader() instanceof HttpFields ? (HttpFields) event.getResponseHeader() : out).clone();
            removeHopByHop(out, upgrade);
            // decode returns the same array when it did not decode, so identity tells whether the
            // coding is gone.
            if (body != encoded) {
                out.removeField("Content-Encoding");
            }
            body = bufferBytes();
            out.removeField("Transfer-Encoding");
            // The length follows the buffer, which the listeners may have changed. A bodiless
            // response keeps its own field, since for HEAD it describes a body not sent.
            if (!noBody) {
                out.setField("Content-Length", String.valueOf(body.length));
            }
            if (close) {
                out.setField("Connection", "close");
            }
            writeHead(clientOutput, out, false);
            if (!noBody) {
                clientOutput.write(body);
            }
        } else {
            // An HTTP/1.0 client cannot read chunk framing. The body goes unframed, and its end is
            // the close that http10Client forces.
            boolean dechunk = chunked && http10Client;
            if (dechunk) {
                out.removeField("Transfer-Encoding");
            }
            if (close) {
                out.setField("Connection", "close");
            }
            writeHead(clientOutput, out, false);
            event.setResponseSize(relayBody(remote.input, clientOutput, chunked, length, false, dechunk));
            context.onResponse(event);
        }
        clientOutput.flush();
        event.setEndTime(new Date());
        return close;
    }

    /**
     * Request heads are counted for the event. Writing any response head means the client has seen
     * part of the response.
     */
    private void writeHead(OutputWriter out, HttpFields head, boolean request) throws IOException {
        if (request) {
            event.setRequestHeaderSize(head.toByteArray().length);
        } else {
            responseStarted = true;
        }
        out.writeHeaders(head, false);
    }

    private void setBuffer(byte[] body) {
        event.setReceivingBuffer(body);
        event.setReceivingBufferLength(body.length);
    }

    /**
     * Only the first receivingBufferLength bytes are the body. A larger array is cut down, and a
     * null buffer is an empty body.
     */
    private byte[] bufferBytes() {
        byte[] b = event.getReceivingBuffer();
        if (b == null) {
            return new byte[0];
        }
        int n = Math.min(event.getReceivingBufferLength(), b.length);
        return n == b.length ? b : java.util.Arrays.copyOf(b, n);
    }

    private static boolean isChunked(Fields fields) {
        String te = fields.getField("Transfer-Encoding");
        // Substring test, case ignored, so "gzip, chunked" counts as chunked.
        return te != null && te.toLowerCase().contains("chunked");
    }

    static void removeHopByHop(Fields fields, boolean upgrade) {
        // Fields named in Connection are hop-by-hop as well and are dropped. Upgrade survives when
        // upgrading.
        String[] connection = fields.getFieldValues("Connection");
        if (connection != null) {
            for (String value : connection) {
                for (String name : value.split(",")) {
                    if (!(upgrade && name.trim().equalsIgnoreCase("Upgrade"))) {
                        fields.removeField(name.trim());
                    }
                }
            }
        }
        for (String name : HOP_BY_HOP) {
            if (!(upgrade && (name.equals("Upgrade") || name.equals("Connection")))) {
                fields.removeField(name);
            }
        }
    }

    /** Reads a whole body, without its chunk framing, telling the listeners of each piece. */
    private byte[] readBody(InputReader in, boolean chunked, long length, boolean response) throws IOException, ProxyException {
        // Always unframed. The listeners are told as request pieces unless it is a response.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        relayBody(in, body, chunked, length, !response, true);
        return body.toByteArray();
    }

    /**
     * Copies a body (length -1: until the end of the input), chunk framing kept unless dechunk.
     * Returns the body size without framing.
     */
    private long relayBody(InputReader in, OutputStream out, boolean chunked, long length, boolean request, boolean dechunk)
            throws IOException, ProxyException {
        if (!chunked) {
            return copy(in, out, length, request);
        }
        long total = 0;
        while (true) {
            // Size line in hex, with any extension after ';' ignored: "1a;x=y" means 26 bytes. The
            // line is passed on as read. A size that does not parse throws NumberFormatException.
            String line = in.readLine();
            if (line == null) {
                throw new EOFException("分块正文不完整");
            }
            int semi = line.indexOf(';');
            long size = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (!dechunk) {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            if (size == 0) {
                // trailers up to the empty line
                String trailer;
                // The trailer section ends at an empty line or at the end of input.
                while ((trailer = in.readLine()) != null && !trailer.isEmpty()) {
                    if (!dechunk) {
                        out.write((trailer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
                if (!dechunk) {
                    out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                return total;
            }
            total += copy(in, out, size, request);
            // The CRLF after each chunk's data is consumed here and written anew when framing is
            // kept.
            in.readLine();
            if (!dechunk) {
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    private long copy(InputStream in, OutputStream out, long length, boolean request) throws IOException, ProxyException {
        // A length of -1 copies until the end of input. A known length must be met in full, or
        // EOFException follows. Listeners see each piece before it is written on.
        byte[] buffer = new byte[16384];
        long total = 0;
        while (length < 0 || total < length) {
            // The cast is exact, since the minimum never exceeds the 16384-byte buffer.
            int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, length - total));
            if (n < 0) {
                if (length < 0) {
                    break;
                }
                throw new EOFException("正文在 " + total + " 字节后结束, 应为 " + length);
            }
            if (request) {
                context.onRequestBody(event, buffer, n);
            } else {
                context.onResponseBody(event, buffer, n);
            }
            out.write(buffer, 0, n);
            total += n;
            // Streamed pieces reach the client at once, not when a buffer fills.
            if (out == clientOutput) {
                clientOutput.flush();
            }
        }
        return total;
    }

    /** The body without its gzip or deflate content coding; others stay as they are. */
    private static byte[] decode(String coding, byte[] body) {
        // Only a single gzip or deflate coding is undone. A list such as "gzip, br", an unknown
        // coding, or data that fails to inflate comes back as the same array.
        if (coding == null || body.length == 0) {
            return body;
        }
        try {
            InputStream in;
            if (coding.trim().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(new ByteArrayInputStream(body));
            } else if (coding.trim().equalsIgnoreCase("deflate")) {
                in = new InflaterInputStream(new ByteArrayInputStream(body));
            } else {
                return body;
            }
            return in.readAllBytes();
        } catch (IOException e) {
            return body;
        }
    }
}
