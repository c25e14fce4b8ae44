package com.xk72.charles.lib.multipart;

import com.xk72.charles.gui.transaction.editors.multipart.MultipartBodyModel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class MultipartFormatTest {

    @Test
    void parseAndRebuild() throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0000\u0001\r\n"
            + "--XyZ--\r\n";
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)),
            "multipart/form-data; boundary=XyZ");
        assertEquals(2, parser.getPartCount());
        assertEquals("a", parser.getPart(0).getName());
        assertArrayEquals("1".getBytes(), (byte[]) parser.getPart(0).getValue());
        assertEquals("f.bin", parser.getPart(1).getFilename());
        assertEquals("application/octet-stream", parser.getPart(1).getContentType());
        assertArrayEquals(new byte[] {0, 1}, (byte[]) parser.getPart(1).getValue());

        MultipartFormBodyBuilder builder = new MultipartFormBodyBuilder(parser);
        assertEquals("multipart/form-data; boundary=XyZ", builder.getContentType());
        assertEquals(body, new String(builder.buildBody(), StandardCharsets.ISO_8859_1));
    }

    /** Headers without a space after the colon, a part without a name, and a value edited in its part's charset. */
    @Test
    void partHeadersAndValueEdit() throws Exception {
        String body = "--XyZ\r\nContent-Disposition:form-data; name=\"b\"\r\nContent-Type:text/plain; charset=ISO-8859-1\r\n\r\n2\r\n"
            + "--XyZ\r\nContent-Type: text/plain\r\n\r\n3\r\n--XyZ--\r\n";
        MultipartParser parser = new MultipartParser(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)),
            "multipart/form-data; boundary=XyZ");
        assertEquals("b", parser.getPart(0).getName());
        assertEquals("text/plain; charset=ISO-8859-1", parser.getPart(0).getContentType());
        assertNull(parser.getPart(1).getName());
        assertArrayEquals("3".getBytes(), (byte[]) parser.getPart(1).getValue());

        new MultipartBodyModel(parser).setValueAt("\u00e9", parser.getPart(0), 3);
        assertArrayEquals(new byte[] {(byte) 0xe9}, (byte[]) parser.getPart(0).getValue());
    }
}
