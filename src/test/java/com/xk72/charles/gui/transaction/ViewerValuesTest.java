package com.xk72.charles.gui.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.xk72.charles.SessionImporter;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.transaction.frames.TransactionViewPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.DescriptorEntry;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the viewers show for transactions imported through the file manager (or recorded as the
 * model records them), read from the view panel the session frame shows.
 */
class ViewerValuesTest {
    /**
     * Static, so all tests share one directory. Each test writes files under its own names.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void context() throws Exception {
        // Skips, rather than fails, every test in the class when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // the viewers read the preferences of the one context per JVM; reuse one another test made
        GuiTestSupport.context();
    }

    /** A .json and an .amf dump: the JSON tree's nodes and the AMF body's target and value. */
    @Test
    void jsonAndAmfDumps() throws Exception {
        Files.writeString(dir.resolve("data.json"), "{\"name\":\"probe\",\"items\":[1,2]}");
        Files.write(dir.resolve("data.amf"), HexFormat.of().parseHex("00000000000100047465737400022f310000000802000568656c6c6f"));
        List<String> json = shown(view(imported(dir.resolve("data.json")).get(0)).getResponsePanel(), "JSON");
        // Tree rows read name|type|value. "[1]" is the second element of items.
        assertTrue(json.contains("name|String|probe") && json.contains("[1]|Number|2"), json.toString());
        List<String> amf = shown(view(imported(dir.resolve("data.amf")).get(0)).getResponsePanel(), "AMF");
        assertTrue(amf.contains("Data|String|hello") && amf.stream().anyMatch(r -> r.startsWith("test /1|")), amf.toString());
    }

    /** A Fiddler archive: a multipart upload answered with a cookie and a gzip body; a protobuf reply. */
    @Test
    void fiddlerArchive() throws Exception {
        // The gzip stream is closed before toByteArray so its trailer is part of the body.
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("hello gzip".getBytes(StandardCharsets.UTF_8));
        }
        File saz = dir.resolve("s.saz").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saz))) {
            // Entries named <n>_c, <n>_s and <n>_m make up the request, response and timers of
            // session n.
            entry(zip, "raw/1_c.txt", ("POST http://example.com/up HTTP/1.1\r\nHost: example.com\r\n"
                    + "Content-Type: multipart/form-data; boundary=XyZ\r\n\r\n"
                    + "--XyZ\r\nContent-Disposition: form-data; name=\"field1\"\r\n\r\nv1\r\n--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Encoding: gzip\r\n"
                    + "Set-Cookie: sid=abc; Domain=example.com; Path=/app\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            response.write(gzip.toByteArray());
            entry(zip, "raw/1_s.txt", response.toByteArray());
            // Timer offsets from begin request: done request +100 ms, response begins +400 ms,
            // done +1500 ms. The overview row checks depend on these.
            entry(zip, "raw/1_m.xml", ("<Session><SessionTimers ClientConnected=\"2026-01-01T10:00:00.000+00:00\" "
                    + "ClientBeginRequest=\"2026-01-01T10:00:00.000+00:00\" ClientDoneRequest=\"2026-01-01T10:00:00.100+00:00\" "
                    + "ServerBeginResponse=\"2026-01-01T10:00:00.400+00:00\" ClientDoneResponse=\"2026-01-01T10:00:01.500+00:00\"/></Session>")
                    .getBytes(StandardCharsets.UTF_8));
            entry(zip, "raw/2_c.txt", "GET http://example.com/pb HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream pb = new ByteArrayOutputStream();
            pb.write("HTTP/1.1 200 OK\r\nContent-Type: application/x-protobuf; messageType=vt.M\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            pb.write(new byte[] {0x08, (byte) 0x96, 0x01});
            entry(zip, "raw/2_s.txt", pb.toByteArray());
        }
        List<Transaction> list = imported(saz.toPath());

        TransactionViewPanel upload = view(list.stream().filter(t -> t.getFile().equals("/up")).findFirst().get());
        List<String> parts = shown(upload.getRequestPanel(), "多部分");
        assertTrue(parts.get(0).startsWith("field1|") && parts.get(0).endsWith("|v1"), parts.toString());
        List<String> cookies = shown(upload.getResponsePanel(), "Set Cookie");
        assertTrue(cookies.containsAll(List.of("域|example.com", "路径|/app")), cookies.toString());
        // The Text tab shows the body after gzip decoding, not the compressed bytes.
        assertEquals(List.of("hello gzip"), shown(upload.getResponsePanel(), "文本"));
        List<String> overview = rows(((JScrollPane) ((JTabbedPane) upload.getComponent()).getComponentAt(0)).getViewport().getView());
        // From the timers: duration 1500−0 = 1.50 s, request 100−0 = 100 ms, response 1500−400 =
        // 1.10 s, latency 400−100 = 300 ms.
        assertTrue(overview.containsAll(List.of("持续时间|1.50 s", "请求|100 ms", "响应|1.10 s", "延迟|300 ms")), overview.toString());

        // package vt; message M { int32 a = 1; } added to the viewers' registry as the settings do
        FileDescriptorSet set = FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder()
                .setName("vt.proto").setPackage("vt").setSyntax("proto3")
                .addMessageType(DescriptorProto.newBuilder().setName("M").addField(FieldDescriptorProto.newBuilder()
                        .setName("a").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_INT32).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL))))
                .build();
        // The registry is shared, so the descriptor is added just for this view and removed in
        // finally, keeping other tests from seeing vt.M.
        DescriptorEntry entry = AbstractProtocolBuffersViewer.getDescriptorRegistry().addDescriptor("vt.desc", new ByteArrayInputStream(set.toByteArray()));
        try {
            List<String> fields = shown(view(list.stream().filter(t -> t.getFile().equals("/pb")).findFirst().get()).getResponsePanel(), "协议缓冲区");
            // messageType=vt.M in the header names the registered message. The assertion expects
            // field a to read 150 from the three body bytes.
            assertTrue(fields.contains("a|int32|150"), fields.toString());
        } finally {
            AbstractProtocolBuffersViewer.getDescriptorRegistry().removeDescriptor(entry);
        }
    }

    /** WebSocket messages recorded on a transaction without request header (as a file may carry them). */
    @Test
    void webSocketMessages() throws Exception {
        Transaction t = new Transaction();
        t.setURL(new URL("http://127.0.0.1:8080/ws"));
        Date now = new Date();
        t.addWebSocketMessage(new WebSocketMessage(WebSocketMessage.Source.CLIENT, now, now, WebSocketMessage.Type.TEXT, "ping?".getBytes(StandardCharsets.UTF_8)), -1);
        t.addWebSocketMessage(new WebSocketMessage(WebSocketMessage.Source.SERVER, now, now, WebSocketMessage.Type.TEXT, "pong!".getBytes(StandardCharsets.UTF_8)), -1);
        TransactionViewPanel view = view(t);
        List<String> messages = shown(view.getResponsePanel(), "WebSocket");
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).endsWith("|ping?") && messages.get(1).endsWith("|pong!"), messages.toString());
        // With no request header, the overview's 起源 row shows "-".
        assertTrue(rows(((JScrollPane) ((JTabbedPane) view.getComponent()).getComponentAt(0)).getViewport().getView()).contains("起源|-"));
    }

    /** Compose on a multipart body: a text edit made after the 多部分 tree tab was shown is what is sent. */
    @Test
    void textEditSurvivesBesideTreeTab() throws Exception {
        Transaction t = new Transaction();
        t.setURL(new URL("http://127.0.0.1:8080/up"));
        HttpFields head = new HttpFields();
        head.setFirstLine("POST /up HTTP/1.1");
        head.addField("Content-Type", "multipart/form-data; boundary=XyZ");
        t.setRequestHeader(head);
        t.setRequestBody("--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        RequestEditorPanel panel = edt(() -> new RequestEditorPanel(TransactionViewerFactory.createRequestEditors(true), TransactionViewerFactory.createRequestBodyEditors(), true));
        edt(() -> {
            panel.show(t);
            return null;
        });
        // The tree tab is shown first, then the text tab, so the edit is made after both viewers
        // exist.
        shown(panel, "多部分");
        shown(panel, "文本");
        String edited = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nedited\r\n--XyZ--\r\n";
        edt(() -> {
            JTabbedPane tabs = (JTabbedPane) panel.getComponent();
            ((JTextComponent) ((JScrollPane) tabs.getSelectedComponent()).getViewport().getView()).setText(edited);
            // isInputValid runs on the EDT after the edit. The assertion then reads the body back
            // from t.
            return panel.isInputValid();
        });
        assertEquals(edited, new String(t.getRequestBody(), StandardCharsets.ISO_8859_1));
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        // putNextEntry closes any entry still open, so no closeEntry is needed. Closing the stream
        // finishes the archive.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    private static List<Transaction> imported(Path... files) throws Exception {
        List<File> list = new ArrayList<>();
        for (Path p : files) {
            list.add(p.toFile());
        }
        // The importer's nodes are flattened to their transactions and copied into a list the
        // caller can filter.
        return new ArrayList<>(new NodeCollector().collect(new SessionImporter().importFiles(list).toArray(new ModelNode[0])));
    }

    /**
     * Runs task on the EDT and rethrows its checked exception on the caller's thread. Errors such
     * as failed assertions are not caught here, and invokeAndWait rethrows them wrapped in
     * InvocationTargetException.
     */
    private static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static TransactionViewPanel view(Transaction t) throws Exception {
        return edt(() -> {
            TransactionViewPanel panel = new TransactionViewPanel(null);
            panel.show(t);
            return panel;
        });
    }

    /** Selects the tab of that title, which builds its viewer, and returns what the viewer shows. */
    private static List<String> shown(TransactionPanel panel, String title) throws Exception {
        return edt(() -> {
            JTabbedPane tabs = (JTabbedPane) panel.getComponent();
            int index = tabs.indexOfTab(title);
            List<String> titles = new ArrayList<>();
            for (TransactionViewer v : panel.getShownViewers()) {
                titles.add(v.getTitle());
            }
            // The offered titles are collected only for this failure message.
            assertTrue(index >= 0, title + " not offered: " + titles);
            tabs.setSelectedIndex(index);
            // Each tab's component is expected to be a scroll pane around the viewer's view.
            return rows(((JScrollPane) tabs.getComponentAt(index)).getViewport().getView());
        });
    }

    /** A table's rows as cells joined by "|", or a text component's (or a message's) text. */
    private static List<String> rows(Component view) {
        if (view instanceof JTextComponent) {
            return List.of(((JTextComponent) view).getText());
        }
        if (!(view instanceof JTable)) {
            // Any other component falls back to a label's text or its toString, so an unexpected
            // view still shows in a failure message.
            return List.of(view instanceof JLabel ? ((JLabel) view).getText() : String.valueOf(view));
        }
        JTable table = (JTable) view;
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < table.getRowCount(); r++) {
            StringJoiner row = new StringJoiner("|");
            for (int c = 0; c < table.getColumnCount(); c++) {
                row.add(String.valueOf(table.getValueAt(r, c)));
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
