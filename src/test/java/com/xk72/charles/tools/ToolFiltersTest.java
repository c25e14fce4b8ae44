package com.xk72.charles.tools;

import com.renleto.export.SerializedSessionImporter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ToolConfiguration;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.charles.tools.lib.SettingsPanelTool;
import com.xk72.charles.tools.rewrite.RewriteConfiguration;
import com.xk72.charles.tools.rewrite.RewriteRule;
import com.xk72.charles.tools.rewrite.RewriteSet;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.net.Location;
import com.xk72.util.XmlSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each tool as the program loads it (the context's tools from init.properties), set through its
 * configuration as its settings dialog saves it, acting on requests through the proxy to a local server.
 */
public class ToolFiltersTest {
    static CharlesContext ctx;
    static int port;
    private static HttpServer origin;
    private static boolean madeDynamic;

    /** Starts the context (once per JVM) and the origin, which echoes what it received. */
    @BeforeAll
    public static void start() throws Exception {
        if (origin != null) {
            return;
        }
        ctx = GuiTestSupport.context();
        if (ctx.getAllTools() == null) {
            madeDynamic = !ctx.getConfiguration().getProxyConfiguration().isDynamicHTTPPort();
            ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(true);
            ctx.start();
        }
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            Headers in = exchange.getRequestHeaders();
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " host=" + in.getFirst("Host")
                    + " inm=" + in.getFirst("If-None-Match")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.getResponseHeaders().add("ETag", "\"abc\"");
            exchange.getResponseHeaders().add("Last-Modified", "Sat, 01 Jan 2000 00:00:00 GMT");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        port = origin.getAddress().getPort();
    }

    @AfterAll
    public static void stop() {
        if (origin != null) {
            origin.stop(0);
            origin = null;
        }
        if (madeDynamic) {
            madeDynamic = false;
            ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(false);
        }
    }

    /** A GET through the proxy; the whole response, or "" when the proxy drops the connection. */
    public static String get(String url, String... headers) throws IOException {
        StringBuilder request = new StringBuilder("GET " + url + " HTTP/1.1\r\nHost: " + url.split("/")[2] + "\r\nConnection: close\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getActualHTTPPort())) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (SocketException e) {
            return "";
        }
    }

    public static String origin(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public interface Check {
        void run() throws Exception;
    }

    public static <T extends CharlesTool> T tool(Class<T> type) {
        return ctx.getTool(type);
    }

    /** Saves the configuration under the tool's name as its settings dialog does, runs the check, puts the old one back. */
    public static void withTool(Class<? extends SettingsPanelTool> type, Configuration config, Check check) throws Exception {
        SettingsPanelTool tool = ctx.getTool(type);
        ToolConfiguration tools = ctx.getConfiguration().getToolConfiguration();
        Configuration old = tool.getConfiguration();
        tools.setConfig(tool.getName(), config);
        try {
            check.run();
        } finally {
            tools.setConfig(tool.getName(), old);
        }
    }

    @Test
    void mapRemoteSendsToTheDestinationKeepingTheHostHeaderWhenAsked() throws Exception {
        MapTool$MapConfiguration config = new MapTool$MapConfiguration();
        config.setToolEnabled(true);
        MapTool$MapConfiguration$MapMapping mapping = new MapTool$MapConfiguration$MapMapping(new Location("http://remote.test/a/*"), new Location(origin("/b/")));
        config.getMappings().add(mapping);
        withTool(MapTool.class, config, () -> {
            String response = get("http://remote.test/a/x/y.js?q=1");
            assertTrue(response.endsWith("GET /b/x/y.js?q=1 host=127.0.0.1:" + port + " inm=null"), response);
            mapping.setPreserveHostHeader(true);
            ctx.getConfiguration().getToolConfiguration().setConfig(ctx.getTool(MapTool.class).getName(), config);
            response = get("http://remote.test/a/z");
            assertTrue(response.endsWith("GET /b/z host=remote.test inm=null"), response);
        });
    }

    @Test
    void mapLocalServesTheFile() throws Exception {
        File dir = Files.createTempDirectory("maplocal").toFile();
        Files.writeString(new File(dir, "index.html").toPath(), "<p>local</p>");
        MapLocalTool$MapLocalConfiguration config = new MapLocalTool$MapLocalConfiguration();
        config.setToolEnabled(true);
        config.getMappings().add(new MapLocalTool$MapLocalConfiguration$MapLocalMapping(new Location("http://local.test/static/*"), dir.getPath()));
        withTool(MapLocalTool.class, config, () -> {
            String response = get("http://local.test/static/index.html");
            assertTrue(response.startsWith("HTTP/1.1 200 OK"), response);
            assertTrue(response.contains("Content-Type: text/html"), response);
            assertTrue(response.endsWith("<p>local</p>"), response);
        });
    }

    @Test
    void rewriteChangesTheRequestPathAndTheResponseBody() throws Exception {
        RewriteSet set = new RewriteSet();
        set.setActive(true);
        set.getRules().add(new RewriteRule().ruleType(RewriteRule.TYPE_URL_PATH).active(true).matchRequest(true).matchValue("/old").newValue("/new"));
        set.getRules().add(new RewriteRule().ruleType(RewriteRule.TYPE_BODY).active(true).matchResponse(true).matchValue("GET").newValue("got"));
        RewriteConfiguration config = new RewriteConfiguration();
        config.setToolEnabled(true);
        config.getSets().add(set);
        withTool(RewriteTool.class, config, () -> {
            String response = get(origin("/old"));
            assertTrue(response.endsWith("got /new host=127.0.0.1:" + port + " inm=null"), response);
        });
    }

    @Test
    void blockAndAllowListsRefuse() throws Exception {
        BlacklistTool$BlacklistConfiguration block = new BlacklistTool$BlacklistConfiguration();
        block.setToolEnabled(true);
        block.getLocations().addLocationPattern(new DefaultLocationMatch(new Location(origin("/blocked*"))));
        withTool(BlacklistTool.class, block, () -> {
            assertEquals("", get(origin("/blocked")));
            block.setAction(1);
            assertTrue(get(origin("/blocked")).startsWith("HTTP/1.1 403"));
            assertTrue(get(origin("/fine")).startsWith("HTTP/1.1 200"));
        });
        WhitelistTool$WhitelistConfiguration allow = new WhitelistTool$WhitelistConfiguration();
        allow.setToolEnabled(true);
        allow.setAction(1);
        allow.getLocations().addLocationPattern(new DefaultLocationMatch(new Location("127.0.0.1")));
        withTool(WhitelistTool.class, allow, () -> {
            assertTrue(get(origin("/fine")).startsWith("HTTP/1.1 200"));
            assertTrue(get("http://other.test/").startsWith("HTTP/1.1 403"));
        });
    }

    @Test
    void dnsSpoofingResolvesToTheGivenAddress() throws Exception {
        DNSSpoofingTool$DNSSpoofingConfiguration config = new DNSSpoofingTool$DNSSpoofingConfiguration();
        config.setToolEnabled(true);
        config.getSpoofs().add(new DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof("*.spoof.test", "127.0.0.1"));
        withTool(DNSSpoofingTool.class, config, () ->
                assertTrue(get("http://www.spoof.test:" + port + "/d").endsWith("GET /d host=www.spoof.test:" + port + " inm=null")));
    }

    @Test
    void noCachingStripsTheCacheHeaders() throws Exception {
        SelectedHostsToolConfiguration config = new SelectedHostsToolConfiguration();
        config.setToolEnabled(true);
        withTool(NoCachingTool.class, config, () -> {
            String response = get(origin("/c"), "If-None-Match: \"abc\"", "If-Modified-Since: Sat, 01 Jan 2000 00:00:00 GMT");
            assertTrue(response.endsWith(" inm=null"), response);
            assertFalse(response.contains("ETag") || response.contains("Last-Modified"), response);
            assertTrue(response.contains("Cache-Control: no-cache"), response);
        });
    }

    @Test
    void mirrorWritesTheResponseUnderTheSavePath() throws Exception {
        File dir = Files.createTempDirectory("mirror").toFile();
        MirrorTool$MirrorConfiguration config = new MirrorTool$MirrorConfiguration();
        config.setToolEnabled(true);
        config.setSavePath(dir.getPath());
        withTool(MirrorTool.class, config, () -> {
            get(origin("/m/page.html"));
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                Path saved = files.filter(p -> p.endsWith("page.html")).findFirst().orElseThrow();
                assertEquals("GET /m/page.html host=127.0.0.1:" + port + " inm=null", Files.readString(saved));
            }
        });
    }

    @Test
    void autoSaveWritesTheRecordingThatReimportsAndClearsIt() throws Exception {
        File dir = Files.createTempDirectory("autosave").toFile();
        AutoSaveConfiguration config = new AutoSaveConfiguration();
        config.setToolEnabled(true);
        config.setSavePath(dir.getPath());
        config.setSavePeriod(1);
        ProxyManager proxyManager = ctx.getProxyManager();
        Session recording = proxyManager.getRecordingSession();
        Session session = new Session();
        proxyManager.setRecordingSession(session);
        try {
            withTool(AutoSaveTool.class, config, () -> {
                AutoSaveTool tool = ctx.getTool(AutoSaveTool.class);
                assertTrue(tool.isActive(), "the timer is set");
                get(origin("/saved"));
                // what the timer runs every period
                new AutoSaveTask(tool).run();
            });
        } finally {
            proxyManager.setRecordingSession(recording);
        }
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        List<Transaction> back = new NodeCollector().collect(new ModelNode[]{new SerializedSessionImporter().importSession(saved[0], null)});
        assertEquals(1, back.size());
        assertEquals("/saved", back.get(0).getPath());
        assertEquals(0, new NodeCollector().collect(new ModelNode[]{session}).size());
    }

    @Test
    void settingsSurviveSaveAndReloadOfThePreferences() throws Exception {
        RewriteSet set = new RewriteSet();
        set.setName("set");
        set.setActive(true);
        set.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("*.kept.test")));
        set.getRules().add(new RewriteRule().ruleType(RewriteRule.TYPE_HEADER_ADD).active(true).matchRequest(true).newHeader("X-Kept").newValue("1"));
        RewriteConfiguration config = new RewriteConfiguration();
        config.setToolEnabled(true);
        config.getSets().add(set);
        String name = ctx.getTool(RewriteTool.class).getName();
        withTool(RewriteTool.class, config, () -> {
            ctx.saveConfig();
            CharlesConfiguration reloaded = (CharlesConfiguration) XmlSerializer.read(new File(System.getProperty("charles.config")));
            reloaded.init();
            RewriteConfiguration back = (RewriteConfiguration) reloaded.getToolConfiguration().getConfig(name);
            assertTrue(back.isToolEnabled());
            RewriteSet backSet = back.getSets().get(0);
            assertEquals("set", backSet.getName());
            assertEquals(new Location("*.kept.test"), backSet.getHosts().getLocationPatterns().get(0).getLocation());
            RewriteRule rule = backSet.getRules().get(0);
            assertEquals(RewriteRule.TYPE_HEADER_ADD, rule.getRuleType());
            assertEquals("X-Kept", rule.getNewHeader());
        });
        ctx.saveConfig();
    }

    /** Registered in META-INF/services: a provider whose list holds a null entry. */
    public static class SeparatorProvider implements CharlesToolProvider {
        public List<CharlesTool> getTools() {
            return Arrays.asList((CharlesTool) null);
        }
    }

    @Test
    void aProvidersNullEntryIsAMenuSeparatorAndNoTool() {
        assertTrue(ctx.getUserTools().contains(null));
        assertFalse(ctx.getAllTools().contains(null));
    }
}
