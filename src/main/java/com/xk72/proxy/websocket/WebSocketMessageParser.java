package com.xk72.proxy.websocket;

import com.xk72.proxy.websocket.WebSocketMessage.Type;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WebSocketMessageParser
{
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.websocket.WebSocketMessageParser");
    private int unused;
    private final WebSocketMessage.Source source;
    private final WebSocketExtensionCodec[] decoders;
    private final WebSocketExtensionCodec[] encoders;
    private final WebSocketListener listener;
    private byte[] buffer = new byte[1024];
    private int bufferLength = 0;
    private boolean active = true;
    private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
    private int fragmentOpcode = -1;
    private int fragmentRsv = 0;
    private Date fragmentStart;

    /**
     * The CLIENT source uses the client-side codecs; any other source uses the server-side ones.
     */
    public WebSocketMessageParser(WebSocketMessage.Source pSource, WebSocketExtension[] pExtensions, WebSocketListener pListener)
    {
        super();
        this.source = pSource;

        if (pSource== WebSocketMessage.Source.CLIENT)
        {
            this.decoders = clientDecoders(pExtensions);
            this.encoders = clientEncoders(pExtensions);
        }
        else
        {
            this.decoders = serverDecoders(pExtensions);
            this.encoders = serverEncoders(pExtensions);
        }

        this.listener = pListener;
    }

    /**
     * After the first RuntimeException the parser stays inactive. Later data is ignored and
     * onFailure fires only once.
     */
    public final void onData(byte[] pData, int pOffset, int pLength)
    {
        if (!this.active)
            return;

        try
        {
            appendToBuffer(pData, pOffset, pLength);
            parseFrames();
        }
        catch (RuntimeException e)
        {
            LOG.log(Level.WARNING, "分析WebSocket消息时出错", e);
            this.active = false;
            this.buffer = null;
            this.bufferLength = 0;
            this.listener.onFailure();
        }
    }

    private void appendToBuffer(byte[] pData, int pOffset, int pLength)
    {
        if (pLength + this.bufferLength > this.buffer.length)
        {
            // Grows to at least double the current size to limit copying. Example: capacity 1024,
            // 900 buffered, 200 arriving gives max(1100, 2048) = 2048.
            byte[] n = new byte[Math.max(pLength + this.bufferLength, this.buffer.length << 1)];
            System.arraycopy(this.buffer, 0, n, 0, this.bufferLength);
            this.buffer = n;
        }

        System.arraycopy(pData, pOffset, this.buffer, this.bufferLength, pLength);
        this.bufferLength += pLength;
    }

    private void parseFrames()
    {
        // One timestamp serves every frame parsed in this call. A control message gets start equal
        // to end.
        Date end = new Date();

        if (this.fragmentStart == null)
            this.fragmentStart = end;

        // Two header bytes are needed before the length can be read. Each early return leaves the
        // partial frame buffered until more data arrives.
        while (this.bufferLength>=2)
        {
            int dataOffset = 2;
            // Values 0 to 125 are the payload length itself. 126 and 127 mean a 16-bit or 64-bit
            // length follows.
            int dataLength = buffer[1] & 0x7F;
            boolean hasMask;

            switch(dataLength)
            {
                case 126:
                    dataOffset += 2;

                    if (this.bufferLength<4)
                    {
                        return;
                    }

                    // Big-endian 16-bit length. Example: bytes 0x01 0x00 give 256.
                    dataLength = ((this.buffer[2]&0xFF)<<8) + (this.buffer[3]&0xFF);
                    break;

                case 127:
                    dataOffset += 8;

                    if (this.bufferLength<10)
                    {
                        return;
                    }

                    // 64 位长度:高 32 位必须为 0,负载最大 10 MB
                    int n1 = ((this.buffer[2]&0xFF)<<24) + ((this.buffer[3]&0xFF)<<16) + ((this.buffer[4]&0xFF)<<8) + (this.buffer[5]&0xFF);
                    int n2 = ((this.buffer[6]&0xFF)<<24) + ((this.buffer[7]&0xFF)<<16) + ((this.buffer[8]&0xFF)<<8) + (this.buffer[9]&0xFF);

                    // n2 < 0 catches lengths of 2^31 or more that overflow a signed int.
                    if (n1 != 0 || n2 < 0 || n2 > 10485760)
                        throw new IllegalStateException("WebSocket 消息有效负载超出最大大小.");

                    dataLength = n2;
                    break;
            }

            // With a mask the 4-byte key follows the length, so the payload starts 4 bytes later.
            // Example: length code 126 with a mask gives offset 2 + 2 + 4 = 8.
            hasMask = (buffer[1] & 0x80) != 0;

            if (hasMask)
                dataOffset += 4;

            if (bufferLength< dataOffset + dataLength)
                return;

            try
            {
                if (hasMask)
                {
                    for (int i = 0; i < dataLength; i++)
                    {
                        // The key is the 4 bytes just before the payload, applied cyclically by
                        // position.
                        byte mask = this.buffer[(dataOffset-4) + (i % 4)];
                        this.buffer[dataOffset + i] ^= mask;
                    }
                }

                byte[] payload = new byte[dataLength];
                System.arraycopy(this.buffer, dataOffset, payload, 0, payload.length);
                int rsv0 = buffer[0] & 0xF0;
                int opCode = buffer[0] & 0xF;

                // Control frames skip the extension codecs and the fragment state, so they can
                // arrive between fragments of a data message.
                if (isControlOpcode(opCode))
                {
                    if (!isFin(rsv0))
                        throw new IllegalStateException("控制帧不能碎片化.");

                    this.listener.onMessage(new WebSocketMessage(this.source, end, end, toMessageType(opCode, rsv0), payload));
                }
                else
                {
                    payload = applyExtensions(rsv0, payload, this.decoders);
                    rsv0 = applyDecoderBits(this.decoders, rsv0);

                    // Data payloads accumulate until a frame with FIN set completes the message.
                    this.fragments.write(payload, 0, payload.length);

                    // Opcode 0 continues a message. Any other opcode starts one, which is an error
                    // while a previous message is still open.
                    if (opCode != 0x0)
                    {
                        if (this.fragmentOpcode != -1)
                        {
                            throw new IllegalStateException("碎片帧未完成.");
                        }
                        else
                        {
                            this.fragmentOpcode = opCode;
                            this.fragmentRsv = rsv0;
                        }
                    }

                    if (isFin(rsv0))
                    {
                        if (this.fragmentOpcode == -1)
                            throw new IllegalStateException("未提供有效的操作码.");

                        byte[] uncompressed = applyExtensions(this.fragmentRsv, this.fragments.toByteArray(), this.encoders);
                        this.fragmentRsv = applyDecoderBits(this.encoders, this.fragmentRsv);

                        Date start = (this.fragmentStart == null) ? end : this.fragmentStart;
                        this.listener.onMessage(new WebSocketMessage(this.source, start, end, toMessageType(this.fragmentOpcode, this.fragmentRsv), uncompressed));

                        // Reset so the next data frame starts a fresh message with a new start
                        // time.
                        this.fragmentStart = null;
                        this.fragments.reset();
                        this.fragmentOpcode = -1;
                        this.fragmentRsv = 0;
                    }
                }
            }
            finally
            {
                // Runs even when the frame is rejected, so the consumed frame bytes are always
                // removed from the buffer.
                System.arraycopy(this.buffer, dataOffset + dataLength, this.buffer, 0, this.bufferLength-(dataOffset + dataLength));
                this.bufferLength -= (dataOffset + dataLength);
            }
        }
    }

    private static int applyDecoderBits(WebSocketExtensionCodec[] pDecoders, int pRsv)
    {
        int res = pRsv;

        for (WebSocketExtensionCodec d : pDecoders)
            res = d.decodeBits(res);

        return res;
    }

    /**
     * Codecs run in extension order, each receiving the previous output and whether RSV1 is set.
     */
    private static byte[] applyExtensions(int pRsv, byte[] pPayload, WebSocketExtensionCodec[] pDecoders)
    {
        byte[] b = pPayload;

        for (WebSocketExtensionCodec d : pDecoders)
            b = d.decode((pRsv&0x40)!=0, b);

        return b;
    }

    /**
     * pRsv is the high nibble of the first frame byte: 0x80 is FIN, and 0x40, 0x20 and 0x10 are
     * RSV1 to RSV3.
     */
    private static boolean isFin(int pRsv)
    {
        return (pRsv & 0x80) != 0;
    }

    private static boolean hasRsv1(int pRsv)
    {
        return (pRsv & 0x40) != 0;
    }

    private static boolean hasRsv2(int pRsv)
    {
        return (pRsv & 0x20) != 0;
    }

    private static boolean hasRsv3(int pRsv)
    {
        return (pRsv & 0x10) != 0;
    }

    private static boolean hasAnyRsv(int pRsv)
    {
        return (pRsv & 0x70) != 0;
    }

    /**
     * Opcodes 8 to 15 have bit 0x8 set and are control frames.
     */
    private static boolean isControlOpcode(int pOPcode)
    {
        return (pOPcode & 0x8) != 0;
    }

    private static Type toMessageType(int pOpCode, int pRsv)
    {
        switch (pOpCode)
        {
            // Never reached for completed messages, since fragmentOpcode is only ever set from a
            // nonzero opcode.
            case 0x0:
                throw new IllegalStateException("无法获取连续帧的类型.");

            case 0x1:
                // Any RSV bit still set after decoding marks the payload as extension-encoded.
                if (hasAnyRsv(pRsv))
                    return Type.ENCODED_TEXT;

                return Type.TEXT;


            case 0x2:
                if (hasAnyRsv(pRsv))
                    return Type.ENCODED_BINARY;

                return Type.BINARY;

            case 0x8:
                return Type.CLOSE;

            case 0x9:
                return Type.PING;

            case 0xA:
                return Type.PONG;

            default:
                if (isControlOpcode(pOpCode))
                    return Type.UNKNOWN_CONTROL;

                return Type.UNKNOWN;
        }
    }

    /**
     * One codec per extension, in the same order. A null codec becomes IDENTITY, so the array
     * never holds null.
     */
    private static WebSocketExtensionCodec[] serverDecoders(WebSocketExtension[] pExtensions)
    {
        int idx = 0;
        WebSocketExtensionCodec[] arr = new WebSocketExtensionCodec[pExtensions.length];

        for (WebSocketExtension e : pExtensions)
        {
            arr[idx] = e.serverDecoder();

            if (arr[idx]==null)
                arr[idx] = WebSocketExtensionCodec.IDENTITY;

            idx++;
        }

        return arr;
    }

    private static WebSocketExtensionCodec[] clientDecoders(WebSocketExtension[] pExtensions)
    {
        int idx = 0;
        WebSocketExtensionCodec[] arr = new WebSocketExtensionCodec[pExtensions.length];

        for (WebSocketExtension e : pExtensions)
        {
            arr[idx] = e.clientDecoder();

            if (arr[idx]==null)
                arr[idx] = WebSocketExtensionCodec.IDENTITY;

            idx++;
        }

        return arr;
    }

    private static WebSocketExtensionCodec[] serverEncoders(WebSocketExtension[] pExtensions)
    {
        int idx = 0;
        WebSocketExtensionCodec[] arr = new WebSocketExtensionCodec[pExtensions.length];

        for (WebSocketExtension e : pExtensions)
        {
            arr[idx] = e.serverEncoder();

            if (arr[idx]==null)
                arr[idx] = WebSocketExtensionCodec.IDENTITY;

            idx++;
        }

        return arr;
    }

    private static WebSocketExtensionCodec[] clientEncoders(WebSocketExtension[] pExtensions)
    {
        int idx = 0;
        WebSocketExtensionCodec[] arr = new WebSocketExtensionCodec[pExtensions.length];

        for (WebSocketExtension e : pExtensions)
        {
            arr[idx] = e.clientEncoder();

            if (arr[idx]==null)
                arr[idx] = WebSocketExtensionCodec.IDENTITY;

            idx++;
        }

        return arr;
    }
}
