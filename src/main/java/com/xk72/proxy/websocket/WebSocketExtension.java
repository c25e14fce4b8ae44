package com.xk72.proxy.websocket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A WebSocket extension agreed in the handshake, with the codecs that undo it: decoders work on
 * each frame, encoders on each whole message, for what the client and the server send.
 * Only permessage-deflate (RFC 7692) is decoded; other extensions have no codecs.
 */
public class WebSocketExtension {

    private final String name;
    /**
     * Null for every extension but permessage-deflate.
     */
    private final WebSocketExtensionCodec clientEncoder;
    private final WebSocketExtensionCodec serverEncoder;

    public WebSocketExtension(String name, WebSocketExtensionCodec clientEncoder, WebSocketExtensionCodec serverEncoder) {
        this.name = name;
        this.clientEncoder = clientEncoder;
        this.serverEncoder = serverEncoder;
    }

    /** The extensions in a Sec-WebSocket-Extensions header (of the 101 response); none for null. */
    public static WebSocketExtension[] parse(String header) {
        List<WebSocketExtension> extensions = new ArrayList<>();
        if (header != null) {
            // Items are split on commas, parameters on semicolons, e.g. "permessage-deflate;
            // server_no_context_takeover" gives a server codec that resets per message and a
            // client codec that keeps its window.
            for (String item : header.split(",")) {
                String[] params = item.split(";");
                String name = params[0].trim();
                // Empty items, as from a trailing comma, are skipped.
                if (name.isEmpty()) {
                    continue;
                }
                if (name.equalsIgnoreCase("permessage-deflate")) {
                    boolean clientReset = false;
                    boolean serverReset = false;
                    for (int i = 1; i < params.length; i++) {
                        String p = params[i].trim().toLowerCase();
                        clientReset |= p.startsWith("client_no_context_takeover");
                        serverReset |= p.startsWith("server_no_context_takeover");
                    }
                    extensions.add(new WebSocketExtension(name, new Deflate(clientReset), new Deflate(serverReset)));
                } else {
                    extensions.add(new WebSocketExtension(name, null, null));
                }
            }
        }
        return extensions.toArray(new WebSocketExtension[0]);
    }

    public String getName() {
        return name;
    }

    /**
     * Both decoders are always null; per-frame decoding is never done.
     */
    public WebSocketExtensionCodec clientDecoder() {
        return null;
    }

    public WebSocketExtensionCodec serverDecoder() {
        return null;
    }

    public WebSocketExtensionCodec clientEncoder() {
        return clientEncoder;
    }

    public WebSocketExtensionCodec serverEncoder() {
        return serverEncoder;
    }

    /** Inflates messages with RSV1 set; the window is kept between messages unless reset. */
    private static final class Deflate implements WebSocketExtensionCodec {
        /**
         * The 4 bytes a permessage-deflate sender strips from each message; inflation needs them
         * appended again.
         */
        private static final byte[] TAIL = {0, 0, (byte) 0xff, (byte) 0xff};
        private final boolean reset;
        /**
         * Raw deflate, no zlib header; the window carries over between messages of one direction.
         */
        private Inflater inflater = new Inflater(true);

        Deflate(boolean reset) {
            this.reset = reset;
        }

        /**
         * Synchronized because the inflater state spans calls and may be replaced.
         */
        public synchronized byte[] decode(boolean rsv1, byte[] data) {
            // Without RSV1 the message was sent uncompressed and is returned as it is.
            if (!rsv1) {
                return data;
            }
            if (reset) {
                // No context takeover: each message starts from an empty window, so the old
                // inflater is freed and replaced.
                inflater.end();
                inflater = new Inflater(true);
            }
            byte[] input = new byte[data.length + TAIL.length];
            System.arraycopy(data, 0, input, 0, data.length);
            System.arraycopy(TAIL, 0, input, data.length, TAIL.length);
            inflater.setInput(input);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
            byte[] buf = new byte[8192];
            try {
                while (!inflater.needsInput()) {
                    int n = inflater.inflate(buf);
                    // Stops when no output comes and none can: stream end or a dictionary request;
                    // otherwise the loop would spin.
                    if (n == 0 && (inflater.finished() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                    // Caps the inflated message at 10 MiB.
                    if (out.size() > 10485760) {
                        throw new IllegalStateException("WebSocket 消息解压后超出最大大小.");
                    }
                }
            } catch (DataFormatException e) {
                throw new IllegalStateException("WebSocket 消息解压失败: " + e.getMessage(), e);
            }
            return out.toByteArray();
        }

        public int decodeBits(int rsv) {
            // Clears RSV1 (0x40), the bit this extension uses; RSV2 and RSV3 pass through.
            return rsv & ~0x40;
        }
    }
}
