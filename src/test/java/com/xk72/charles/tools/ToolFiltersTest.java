package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.renleto.export.SerializedSessionImporter;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionUtils;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.XmlSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each tool's filter on a proxy event, with the tool set up through its configuration. */
class ToolFiltersTest {

    @BeforeAll
    static void context() throws Exception {
        if (CharlesContext.getInstance() == null) {
            File dir = Files.createTempDirectory("charles-tools").toFile();
            System.setProperty("charles.data", new File(dir, "data").getPath());
            System.setProperty("charles.config", new File(dir, "charles.config").getPath());
            new CharlesContext() {
            }.init();
        }
    }

    static ProxyEvent request(String url) throws Exception {
        URL u = new URL(url);
        ProxyEvent ev = new ProxyEvent(null);
        ev.setMethod("GET");
        ev.setProtocol(u.getProtocol());
        ev.setHost(u.getHost());
        ev.setPort(u.getPort());
        ev.setDefaultPort(u.getDefaultPort());
        ev.setFile(u.getFile());
        ev.setProtocolVersion("HTTP/1.1");
        HttpFields headers = new HttpFields();
        headers.setRequestFields("GET", u.getProtocol(), u.getHost(), u.getPort(), u.getFile(), "HTTP/1.1", false);
        headers.addField("Host", u.getAuthority());
        ev.setRequestHeader(headers);
        return ev;
    }

    @Test
    void mapRemoteSendsToTheDestinationAndItsSettingsArePersisted() throws Exception {
        MapTool tool = new MapTool();
        MapTool$MapConfiguration config = (MapTool$MapConfiguration) tool.getConfiguration();
        config.getMappings().add(new MapTool$MapConfiguration$MapMapping(new Location("http://www.example.com/a/*"), new Location("http://127.0.0.1:8080/b/")));
        config.setToolEnabled(true);
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        ProxyEvent ev = request("http://www.example.com/a/x/y.js?q=1");
        filter.receivedRequestHeader(ev);
        assertEquals("127.0.0.1", ev.getHost());
        assertEquals(8080, ev.getPort());
        assertEquals("/b/x/y.js?q=1", ev.getFile());
        assertEquals("127.0.0.1:8080", ev.getRequestHeader().getHost());
        assertEquals("www.example.com", ev.getOriginalHost());

        config.getMappings().get(0).setPreserveHostHeader(true);
        ev = request("http://www.example.com/a/");
        filter.receivedRequestHeader(ev);
        assertEquals("www.example.com", ev.getRequestHeader().getHost());

        CharlesContext.getInstance().saveConfig();
        CharlesConfiguration reloaded = (CharlesConfiguration) XmlSerializer.read(new File(System.getProperty("charles.config")));
        MapTool$MapConfiguration saved = (MapTool$MapConfiguration) reloaded.getToolConfiguration().getConfig(tool.getName());
        assertEquals(new Location("http://127.0.0.1:8080/b/"), saved.getMappings().get(0).getDestLocation());
    }

    @Test
    void mapLocalServesTheFile() throws Exception {
        File dir = Files.createTempDirectory("maplocal").toFile();
        Files.write(new File(dir, "index.html").toPath(), "<p>local</p>".getBytes(StandardCharsets.UTF_8));
        MapLocalTool tool = new MapLocalTool();
        MapLocalTool$MapLocalConfiguration config = (MapLocalTool$MapLocalConfiguration) tool.getConfiguration();
        config.getMappings().add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(new Location("http://local.test/static/*"), dir.getPath()));
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        ProxyEvent ev = request("http://local.test/static/index.html");
        filter.receivedRequestURL(ev);
        assertEquals(InetAddress.getLoopbackAddress(), ev.getRemoteAddress());
        try (Socket s = new Socket(ev.getRemoteAddress(), ev.getRemotePort())) {
            OutputStream out = s.getOutputStream();
            out.write("GET /static/index.html HTTP/1.1\r\nHost: local.test\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            String response = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(response.startsWith("HTTP/1.1 200 OK"), response);
            assertTrue(response.contains("Content-Type: text/html"), response);
            assertTrue(response.endsWith("<p>local</p>"), response);
        }
        ev = request("http://other.test/static/index.html");
        filter.receivedRequestURL(ev);
        assertNull(ev.getRemoteAddress());
    }

    @Test
    void blockListRefusesSelectedLocations() throws Exception {
        BlacklistTool tool = new BlacklistTool();
        BlacklistTool$BlacklistConfiguration config = (BlacklistTool$BlacklistConfiguration) tool.getConfiguration();
        assertTrue(tool.selectLocation(new Location(null, "blocked.test", null, null, null)));
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        assertThrows(ProxyAbortException.class, () -> filter.receivedRequestHeader(request("http://blocked.test/x")));
        config.setAction(1);
        assertThrows(ProxyDenyException.class, () -> filter.receivedRequestHeader(request("https://blocked.test/")));
        assertDoesNotThrow(() -> filter.receivedRequestHeader(request("http://fine.test/")));
    }

    @Test
    void allowListRefusesOtherLocations() throws Exception {
        WhitelistTool tool = new WhitelistTool();
        WhitelistTool$WhitelistConfiguration config = (WhitelistTool$WhitelistConfiguration) tool.getConfiguration();
        config.getLocations().addLocationPattern(new DefaultLocationMatch(new Location("*.allowed.test")));
        config.setAction(1);
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        assertDoesNotThrow(() -> filter.receivedRequestHeader(request("http://www.allowed.test/")));
        assertThrows(ProxyDenyException.class, () -> filter.receivedRequestHeader(request("http://other.test/")));
    }

    @Test
    void dnsSpoofingSetsTheAddress() throws Exception {
        DNSSpoofingTool tool = new DNSSpoofingTool();
        DNSSpoofingTool$DNSSpoofingConfiguration config = (DNSSpoofingTool$DNSSpoofingConfiguration) tool.getConfiguration();
        config.getSpoofs().add(new DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof("*.spoof.test", "127.0.0.1"));
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        ProxyEvent ev = request("http://www.spoof.test/");
        filter.receivedRequestAddress(ev);
        assertEquals(InetAddress.getByName("127.0.0.1"), ev.getRemoteAddress());
        assertTrue(ev.getTags().contains(tool.getName()));
    }

    @Test
    void noCachingStripsTheCacheHeaders() throws Exception {
        NoCachingTool tool = new NoCachingTool();
        SelectedHostsToolConfiguration config = (SelectedHostsToolConfiguration) tool.getConfiguration();
        config.setToolEnabled(true);
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        ProxyEvent ev = request("http://cache.test/");
        ev.getRequestHeader().addField("If-Modified-Since", "Sat, 01 Jan 2000 00:00:00 GMT");
        ev.getRequestHeader().addField("If-None-Match", "\"abc\"");
        filter.receivedRequestHeader(ev);
        Fields request = ev.getRequestHeader();
        assertNull(request.getField("If-Modified-Since"));
        assertNull(request.getField("If-None-Match"));
        assertEquals("no-cache", request.getField("Pragma"));

        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 OK");
        response.addField("ETag", "\"abc\"");
        response.addField("Last-Modified", "Sat, 01 Jan 2000 00:00:00 GMT");
        response.addField("Expires", "Sun, 01 Jan 2034 00:00:00 GMT");
        ev.setResponseHeader(response);
        filter.receivedResponseHeader(ev);
        assertNull(response.getField("ETag"));
        assertNull(response.getField("Last-Modified"));
        assertEquals("0", response.getField("Expires"));
        assertEquals("no-cache", response.getField("Cache-Control"));
    }

    @Test
    void mirrorWritesTheResponseUnderTheSavePath() throws Exception {
        File dir = Files.createTempDirectory("mirror").toFile();
        MirrorTool tool = new MirrorTool();
        MirrorTool$MirrorConfiguration config = (MirrorTool$MirrorConfiguration) tool.getConfiguration();
        config.setSavePath(dir.getPath());
        CharlesToolFilter filter = tool.createFilter();
        filter.update(config);

        ProxyEvent ev = request("http://mirror.test/a/page.html");
        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 OK");
        ev.setResponseHeader(response);
        byte[] body = "<p>mirrored</p>".getBytes(StandardCharsets.UTF_8);
        filter.receivedResponseHeader(ev);
        filter.receivingResponseBody(ev, body, body.length);
        filter.receivedResponse(ev);
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            Path saved = files.filter(p -> p.endsWith("page.html")).findFirst().orElseThrow();
            assertEquals("<p>mirrored</p>", Files.readString(saved));
        }
    }

    @Test
    void autoSaveWritesTheSessionThatReimportsAndClearsIt() throws Exception {
        File dir = Files.createTempDirectory("autosave").toFile();
        AutoSaveTool tool = new AutoSaveTool();
        AutoSaveConfiguration config = (AutoSaveConfiguration) tool.getConfiguration();
        config.setSavePath(dir.getPath());
        config.setExporter("serialized");

        ProxyEvent ev = request("http://save.test/x");
        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 OK");
        ev.setResponseHeader(response);
        Transaction transaction = new Transaction();
        TransactionUtils.copyFromEvent(transaction, ev);
        Session session = new Session();
        session.addTransaction(transaction);
        ProxyManager proxyManager = CharlesContext.getInstance().getProxyManager();
        Session recording = proxyManager.getRecordingSession();
        proxyManager.setRecordingSession(session);
        try {
            tool.saveSession();
        } finally {
            proxyManager.setRecordingSession(recording);
        }
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        Session back = new SerializedSessionImporter().importSession(saved[0], null);
        assertEquals(1, new NodeCollector().collect(new ModelNode[]{back}).size());
        assertEquals(0, new NodeCollector().collect(new ModelNode[]{session}).size());
    }
}
