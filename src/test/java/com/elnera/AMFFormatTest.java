package com.elnera;

import com.xk72.amf.io.AMFDeserializer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class AMFFormatTest {

    /**
     * Spaces only group the hex for reading.
     */
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s.replace(" ", ""));
    }

    /**
     * The round trips compare this output with the decoder's input.
     */
    private static byte[] serialize(AMFMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AMFStreamSerializer().serialize(message, out);
        return out.toByteArray();
    }

    @Test
    void amf0MessageRoundTrip() throws Exception {
        byte[] bytes = hex("0000 0000 0001 0004 74657374 0002 2f31 00000008 02 0005 68656c6c6f");
        // This message goes through AMFDeserializer2; the others use AMFDecoder.
        AMFMessage message = new AMFDeserializer2().deserialize(bytes);
        assertEquals(1, message.getBodies().size());
        assertEquals("test", message.getBodies().get(0).getTarget());
        assertEquals("/1", message.getBodies().get(0).getResponse());
        assertEquals("hello", message.getBodies().get(0).getData());
        // Byte-for-byte equality, not just equal values: the writer must reproduce the input
        // exactly.
        assertArrayEquals(bytes, serialize(message));
    }

    @Test
    void amf3ObjectInsideAmf0RoundTrip() throws Exception {
        // 正文: 0x11 切换到AMF3, 匿名动态对象 {a: 1, s: "x"}
        byte[] bytes = hex("0003 0000 0001 0001 61 0001 62 0000000e 11 0a0b01 0361 0401 0373 060378 01");
        AMFMessage message = new AMFDecoder().decode(bytes);
        AMFObject data = (AMFObject) message.getBodies().get(0).getData();
        // Compared as Integer, so a value decoded as Double would fail.
        assertEquals(1, data.get("a"));
        assertEquals("x", data.get("s"));
        assertArrayEquals(bytes, serialize(message));
    }

    @Test
    void compactAsyncMessageInsideArray() throws Exception {
        // 正文: AMF3 数组 [DSA {body: "x"}, 5]; 精简异步消息只有两组标志
        byte[] bytes = hex("0003 0000 0001 0001 61 0001 62 00000011 11 0905 01 0a07 07445341 01 060378 00 0405");
        AMFArray data = (AMFArray) new AMFDecoder().decode(bytes).getBodies().get(0).getData();
        // The element is read back as a typed object whose fields are reachable by name.
        assertEquals("x", ((AMFTypedObject) data.get(0)).get("body"));
        assertEquals(5, data.get(1));
    }

    @Test
    void bareFlvScriptValues() throws Exception {
        byte[] bytes = hex("02 000a 6f6e4d65746144617461 08 00000001 0008 6475726174696f6e 00 4024000000000000 0000 09");
        // The same bytes are refused by AMFDecoder yet rendered by AMFDeserializer; both
        // behaviours are pinned.
        assertThrows(NotAMFException.class, () -> new AMFDecoder().decode(bytes));
        String text = new AMFDeserializer().deserialize(bytes).toString();
        // The exact text form is asserted, so any change to toString breaks this.
        assertEquals("onMetaData {duration=10.0}", text);
    }
}
