package com.xk72.charles.gui.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Which tabs the response panel offers, and how "view as" and the header decide. */
class TransactionViewerSelectionTest {
    /**
     * Must match, character for character, the property key the transaction's "view as" config is
     * stored under, or the lookups below see no config.
     */
    private static final String VIEW_AS = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

    /**
     * A bare 200 response carrying only a Content-Type, so tab choice rests on that header and the
     * body alone.
     */
    private static Transaction response(String contentType, byte[] body) throws Exception {
        Transaction t = new Transaction();
        t.setURL(new URL("http://127.0.0.1:8080/data"));
        HttpFields head = new HttpFields();
        head.setFirstLine("HTTP/1.1 200 OK");
        head.addField("Content-Type", contentType);
        t.setResponseHeader(head);
        t.setResponseBody(body);
        return t;
    }

    /**
     * The titles of the viewers chosen for t, in tab order. configured is a one-slot out-parameter
     * that receives the viewer picked by a "view as" config and stays null otherwise.
     */
    private static List<String> titles(Transaction t, TransactionViewer[] configured) {
        List<TransactionViewer> selected = TransactionPanel.selectViewers(new ArrayList<>(TransactionViewerFactory.createResponseViewers()),
                TransactionViewerFactory.createResponseBodyViewers(), t, 2, configured);
        List<String> titles = new ArrayList<>();
        for (TransactionViewer v : selected) {
            titles.add(v.getTitle());
        }
        return titles;
    }

    @Test
    void tabsByBodyType() throws Exception {
        String json = "{\"name\":\"probe\",\"items\":[1,2]}";
        // Titles are the tabs' localized names and are matched exactly.
        List<String> jsonTabs = titles(response("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8)), new TransactionViewer[1]);
        assertTrue(jsonTabs.containsAll(List.of("标头", "文本", "JSON", "JSON 文本", "原始")), jsonTabs.toString());
        assertFalse(jsonTabs.contains("图像"));
        // Headers are always the first tab and Raw the last, whatever the body type adds in
        // between.
        assertEquals("标头", jsonTabs.get(0));
        assertEquals("原始", jsonTabs.get(jsonTabs.size() - 1));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 3×2 PNG encoded by ImageIO, so the body is a decodable image and not only a
        // matching header.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        List<String> imageTabs = titles(response("image/png", png.toByteArray()), new TransactionViewer[1]);
        assertTrue(imageTabs.contains("图像"), imageTabs.toString());
        assertFalse(imageTabs.contains("JSON"));

        // The boundary XyZ matches the header's boundary parameter, and "--XyZ--" closes the body.
        byte[] part = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<String> multipartTabs = titles(response("multipart/form-data; boundary=XyZ", part), new TransactionViewer[1]);
        assertTrue(multipartTabs.contains("多部分"), multipartTabs.toString());
        assertFalse(multipartTabs.contains("协议缓冲区"));
        // binary protobuf, also with the parameters that name its message type
        byte[] message = {0x08, (byte) 0x96, 0x01};
        // The protobuf tab must appear both with the bare type and with parameters appended.
        for (String type : List.of("application/x-protobuf", "application/x-protobuf; messageType=t.M; delimited=false")) {
            List<String> protobufTabs = titles(response(type, message), new TransactionViewer[1]);
            assertTrue(protobufTabs.containsAll(List.of("协议缓冲区", "十六进制")), type + " " + protobufTabs);
            assertFalse(protobufTabs.contains("多部分"));
        }
        // The AMF tab must appear and JSON must not for this body.
        byte[] amf = java.util.HexFormat.of().parseHex("00000000000100047465737400022f310000000802000568656c6c6f");
        List<String> amfTabs = titles(response("application/x-amf", amf), new TransactionViewer[1]);
        assertTrue(amfTabs.contains("AMF"), amfTabs.toString());
        assertFalse(amfTabs.contains("JSON"));
    }

    @Test
    void viewAsComesAfterTheHeader() throws Exception {
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        Transaction plain = response("text/plain", body);
        TransactionViewer[] configured = new TransactionViewer[1];
        // text/plain alone offers no JSON tab and selects nothing, which is the baseline the
        // config is compared against.
        assertFalse(titles(plain, configured).contains("JSON"));
        assertNull(configured[0]);

        // the transaction's own "view as" type adds the viewers of that type and selects one
        plain.putProperty(VIEW_AS, new TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType.JSON, null, false, null));
        List<String> viewAs = titles(plain, configured);
        assertTrue(viewAs.containsAll(List.of("JSON", "JSON 文本")), viewAs.toString());
        assertNotNull(configured[0]);
        assertEquals(TransactionViewer$ViewerContentType.JSON, configured[0].getContentType());

        // a header that already names the type wins: the viewers show without the config
        Transaction json = response("application/json", body);
        json.putProperty(VIEW_AS, new TransactionViewerContentTypeManager$ViewerContentTypeConfig(TransactionViewer$ViewerContentType.JSON, null, false, null));
        // Cleared because the previous call filled it. A stale value would hide whether this call
        // set it.
        configured[0] = null;
        assertTrue(titles(json, configured).contains("JSON"));
        assertNull(configured[0]);
    }
}
