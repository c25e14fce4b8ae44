package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.InputReader;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class HttpParsingTest {

    private static InputReader reader(String s) {
        // ISO-8859-1 maps each char to one byte, so the text is exactly the wire bytes.
        return new InputReader(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void readsRequestHeadThenLeavesBody() throws Exception {
        InputReader in = reader("GET http://example.com/a?b=1 HTTP/1.1\r\nHost: example.com\r\n"
                + "X-Long: one\r\n two\r\nContent-Length: 2\r\n\r\nhi");
        HttpFields head = in.readHeaders(true);
        assertEquals("GET", head.getRequestMethod());
        assertEquals("http://example.com/a?b=1", head.getRequestString());
        assertEquals("HTTP/1.1", head.getRequestProtocolVersion());
        assertEquals("example.com", head.getHost());
        // The folded line " two" joins the previous value with a space; lookup ignores case.
        assertEquals("one two", head.getField("x-long"));
        assertEquals(2, head.getLongField("Content-Length"));
        // readHeaders stops at the blank line, leaving the body unread in the stream.
        assertEquals('h', in.read());
        assertEquals('i', in.read());
        assertEquals(-1, in.read());
        // At end of stream a header read throws instead of returning empty fields.
        assertThrows(EOFException.class, () -> in.readHeaders(true));
    }

    @Test
    void readsResponseHeadAndWritesItBack() throws Exception {
        String text = "HTTP/1.1 404 Not Found\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\n\r\n";
        HttpFields head = new HttpFields();
        head.read(reader(text), false);
        assertEquals(404, head.getResponseStatus());
        assertEquals("Not Found", head.getResponseStatusDescription());
        assertArrayEquals(new String[]{"a=1", "b=2"}, head.getFieldValues("set-cookie"));
        // Written back byte for byte, both Set-Cookie fields in their order.
        assertEquals(text, new String(head.toByteArray(), StandardCharsets.ISO_8859_1));
        head.setResponseStatus(200, "OK");
        // The status change keeps the protocol of the first line.
        assertEquals("HTTP/1.1 200 OK", head.getFirstLine());
    }
}
