package com.renleto.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.SessionFileManager;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each session format re-imports what it exports; convert runs through Main; saz and pcap import. */
class SessionFormatsTest {
    @TempDir
    Path dir;

    /** Each format the file manager writes by extension re-imports what it exported. */
    @Test
    void roundTrips() throws IOException {
        SessionFileManager manager = new com.xk72.charles.SessionImporter();
        for (String extension : List.of("chls", "chlsx", "chlsj", "har")) {
            File file = dir.resolve("s." + extension).toFile();
            assertTrue(manager.exportSession(sample(), file), extension);
            assertSame(sample(), manager.importFile(file));
        }
    }

    /** convert IN OUT through Main: .chlsx to .trace (re-imported) and to .csv. */
    @Test
    void traceAndCsvThroughConvert() throws Exception {
        File in = dir.resolve("in.chlsx").toFile();
        new XmlSessionExporter().export(sample(), in);
        File trace = dir.resolve("out.trace").toFile();
        File csv = dir.resolve("out.csv").toFile();
        assertEquals(0, convert(in, trace));
        assertSame(sample(), new SessionTraceImporter().importSession(trace, null));
        assertEquals(0, convert(in, csv));
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).contains("example.com") && lines.get(2).contains("example.com"));
    }

    /** convert refuses an existing output and an unknown output type: status 1, its message, the file untouched. */
    @Test
    void convertRefusals() throws Exception {
        File in = dir.resolve("in.chlsx").toFile();
        new XmlSessionExporter().export(sample(), in);
        File existing = dir.resolve("old.har").toFile();
        Files.write(existing.toPath(), new byte[] {7});
        assertEquals(1, convert(in, existing));
        assertTrue(Files.readString(dir.resolve("convert.log")).contains("输出文件已存在: " + existing.getPath()));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(existing.toPath()));
        File unknown = dir.resolve("out.xyz").toFile();
        assertEquals(1, convert(in, unknown));
        assertTrue(Files.readString(dir.resolve("convert.log")).contains("不支持的输出文件类型: out.xyz"));
        assertFalse(unknown.exists());
    }

    /** The file manager refuses to write an unknown type; any other file it reads becomes one raw body. */
    @Test
    void fileManager() throws IOException {
        SessionFileManager manager = new com.xk72.charles.SessionImporter();
        assertFalse(manager.exportSession(sample(), dir.resolve("s.unknown").toFile()));
        File raw = dir.resolve("data.bin").toFile();
        Files.write(raw.toPath(), new byte[] {1, 2, 3});
        List<Transaction> list = transactions(manager.importFile(raw));
        assertEquals(1, list.size());
        assertArrayEquals(new byte[] {1, 2, 3}, list.get(0).getResponseBody());
    }

    @Test
    void saz() throws IOException {
        File file = dir.resolve("s.saz").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("raw/01_c.txt"));
            zip.write("GET http://example.com/saz?q=1 HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("raw/01_s.txt"));
            zip.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
            // decrypted HTTPS, in origin-form with a Host that names no port
            zip.putNextEntry(new ZipEntry("raw/02_c.txt"));
            zip.write("GET /tls HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        List<Transaction> list = transactions(new SessionSazImporter().importSession(file, null));
        assertEquals(2, list.size());
        assertEquals("https://example.com/tls", HarExporter.url(list.get(1)));
        Transaction t = list.get(0);
        assertEquals("GET", t.getMethod());
        assertEquals("http://example.com/saz?q=1", HarExporter.url(t));
        assertEquals(200, t.getResponseStatus());
        assertArrayEquals("ok".getBytes(StandardCharsets.ISO_8859_1), t.getResponseBody());
    }

    @Test
    void pcap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xa1b2c3d4);
        out.writeShort(2);
        out.writeShort(4);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0xffff);
        out.writeInt(1);
        byte[] client = {10, 0, 0, 1};
        byte[] server = {10, 0, 0, 2};
        packet(out, 1, client, server, 40000, 80, 1000, 0x02, 0, "");
        packet(out, 2, server, client, 80, 40000, 5000, 0x12, 0, "");
        // the request's IP header carries 4 bytes of options
        packet(out, 3, client, server, 40000, 80, 1001, 0x18, 4, "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n");
        packet(out, 4, server, client, 80, 40000, 5001, 0x18, 0, "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi");
        File file = dir.resolve("one.pcap").toFile();
        Files.write(file.toPath(), bytes.toByteArray());

        List<Transaction> list = transactions(new PcapSessionImporter().importSession(file, null));
        assertEquals(1, list.size());
        Transaction t = list.get(0);
        assertEquals("GET", t.getMethod());
        assertEquals("example.com", t.getHost());
        assertEquals("/", t.getFile());
        assertEquals(200, t.getResponseStatus());
        assertArrayEquals("hi".getBytes(StandardCharsets.ISO_8859_1), t.getResponseBody());
    }

    private static void packet(DataOutputStream out, int second, byte[] src, byte[] dst, int srcPort, int dstPort,
            int seq, int flags, int ipOptions, String payload) throws IOException {
        byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
        int ipLength = 20 + ipOptions + 20 + data.length;
        out.writeInt(second);
        out.writeInt(0);
        out.writeInt(14 + ipLength);
        out.writeInt(14 + ipLength);
        out.write(new byte[12]);
        out.writeShort(0x0800);
        out.writeByte(0x45 + ipOptions / 4);
        out.writeByte(0);
        out.writeShort(ipLength);
        out.writeInt(0);
        out.writeByte(64);
        out.writeByte(6);
        out.writeShort(0);
        out.write(src);
        out.write(dst);
        out.write(new byte[ipOptions]);
        out.writeShort(srcPort);
        out.writeShort(dstPort);
        out.writeInt(seq);
        out.writeInt(0);
        out.writeByte(0x50);
        out.writeByte(flags);
        out.writeShort(65535);
        out.writeInt(0);
        out.write(data);
    }

    private int convert(File in, File out) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dcharles.config=" + dir.resolve("config.xml"), "-Dcharles.data=" + dir.resolve("data"), "-Dsun.stderr.encoding=UTF-8",
                "com.xk72.charles.Main", "convert", in.getPath(), out.getPath())
                .redirectErrorStream(true).redirectOutput(dir.resolve("convert.log").toFile()).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "convert finishes");
        return p.exitValue();
    }

    /** A GET with a text body holding CR LF and a POST with a binary body, on two ports. */
    private static Session sample() {
        Session session = new Session();
        session.addTransaction(transaction(1000, "GET", "http", 80, "/a?x=1", null,
                "HTTP/1.1 200 OK", "text/plain; charset=UTF-8", "h\u00e9llo\r\nworld\n".getBytes(StandardCharsets.UTF_8)));
        session.addTransaction(transaction(2000, "POST", "https", 8443, "/upload", new byte[] {0, 1, 2, (byte) 0xff},
                "HTTP/1.1 201 Created", "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8)));
        return session;
    }

    private static Transaction transaction(long start, String method, String protocol, int port, String file, byte[] requestBody,
            String statusLine, String contentType, byte[] responseBody) {
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        t.setMethod(method);
        t.setProtocolVersion("HTTP/1.1");
        t.setProtocol(protocol);
        t.setHost("example.com");
        t.setPort(port);
        t.setFile(file);
        t.setStartTime(new Date(start));
        t.setRequestBeginTime(new Date(start + 5));
        t.setRequestCompleteTime(new Date(start + 10));
        t.setResponseBeginTime(new Date(start + 40));
        t.setEndTime(new Date(start + 50));
        HttpFields request = new HttpFields();
        request.setFirstLine(method + " " + file + " HTTP/1.1");
        request.addField("Host", "example.com");
        request.addField("Accept", "*/*");
        if (requestBody != null) {
            request.addField("Content-Type", "application/octet-stream");
            t.setRequestBody(requestBody);
        }
        t.setRequestHeader(request);
        HttpFields response = new HttpFields();
        response.setFirstLine(statusLine);
        response.addField("Content-Type", contentType);
        response.addField("Content-Length", String.valueOf(responseBody.length));
        t.setResponseHeader(response);
        t.setResponseBody(responseBody);
        return t;
    }

    private static void assertSame(Session expected, Session actual) {
        List<Transaction> a = transactions(expected);
        List<Transaction> b = transactions(actual);
        assertEquals(a.size(), b.size());
        for (int i = 0; i < a.size(); i++) {
            Transaction x = a.get(i);
            Transaction y = b.get(i);
            assertEquals(x.getMethod(), y.getMethod());
            assertEquals(HarExporter.url(x), HarExporter.url(y));
            assertEquals(x.getResponseStatus(), y.getResponseStatus());
            assertEquals(headers(x.getRequestHeader()), headers(y.getRequestHeader()));
            assertEquals(headers(x.getResponseHeader()), headers(y.getResponseHeader()));
            assertArrayEquals(x.getRequestBody(), y.getRequestBody());
            assertArrayEquals(x.getResponseBody(), y.getResponseBody());
        }
    }

    private static List<String> headers(Fields fields) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < fields.getFieldCount(); i++) {
            list.add(fields.getFieldName(i) + ": " + fields.getFieldValue(i));
        }
        return list;
    }

    private static List<Transaction> transactions(Session session) {
        List<Transaction> list = new ArrayList<>(new NodeCollector().collect(new ModelNode[] {session}));
        list.sort(new TransactionStartComparator());
        return list;
    }
}
