package com.xk72.charles.gui.settings;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.net.RewriteTool;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.ssl.SSLContextFactory;
import com.xk72.util.XmlSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.xk72.charles.gui.GuiTestSupport.all;
import static com.xk72.charles.gui.GuiTestSupport.button;
import static com.xk72.charles.gui.GuiTestSupport.find;

/** The settings dialog's OK: refused input keeps everything as it was; accepted input is applied and saved. */
class SettingsDialogTest {
    private static CharlesContext ctx;

    @BeforeAll
    static void context() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        ctx = GuiTestSupport.context();
        // The context may already be set up by earlier tests. A dynamic port is set and applied
        // only when the actual HTTP port is below zero.
        if (ctx.getProxyManager().getActualHTTPPort() < 0) {
            ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(true);
            ctx.getProxyManager().applyChanges();
        }
    }

    @Test
    void refusedPreSaveKeepsDialogOpenAndConfigurationUnchanged() throws Exception {
        int port = ctx.getConfiguration().getProxyConfiguration().getPort();
        AtomicBoolean saved = new AtomicBoolean();
        SettingsPanel panel = new SettingsPanel("测试") {
            @Override
            public boolean preSave() throws SettingsException {
                // Always refuses, so the test can show that save is never reached after preSave
                // fails.
                throw new SettingsException("端口", "请输入有效的端口.");
            }

            @Override
            public boolean save() {
                saved.set(true);
                // If save did run, this would move the port, and the port assertion below would
                // catch it.
                ctx.getConfiguration().getProxyConfiguration().setPort(port + 1);
                return true;
            }
        };
        SettingsDialog dialog = show(panel);
        // Uses invokeLater, not invokeAndWait: the refusal shows a modal message, and the test
        // thread must stay free to find and close it.
        SwingUtilities.invokeLater(() -> dialog.save(true));
        JOptionPane message = waitForMessage();
        assertTrue(String.valueOf(message.getMessage()).startsWith("端口: 请输入有效的端口."));
        // Closing the message's window lets the pending save(true) call on the event thread
        // finish.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());

        assertFalse(saved.get());
        assertTrue(dialog.isDisplayable());
        assertEquals(port, ctx.getConfiguration().getProxyConfiguration().getPort());
        SwingUtilities.invokeAndWait(dialog::close);
    }

    @Test
    void proxyPortChangeIsAppliedAndSaved() throws Exception {
        int port;
        // The port of a socket that was just opened and closed, taken as a port that is not in
        // use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // an earlier test's context may use a dynamic port
        ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(false);
        ProxySettingsPanel panel = new ProxySettingsPanel();
        SettingsDialog dialog = show(panel);
        // the first text field of the proxies page is the HTTP port
        JTextField httpPort = find(panel.proxiesPanel, JTextField.class);
        SwingUtilities.invokeAndWait(() -> httpPort.setText(String.valueOf(port)));
        SwingUtilities.invokeAndWait(() -> assertTrue(dialog.save(true)));

        assertFalse(dialog.isDisplayable());
        // The running proxy has moved to the new port, not only the stored setting.
        assertEquals(port, ctx.getProxyManager().getActualHTTPPort());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(socket.isConnected());
        }
        // Read back from the file to show the change was written to disk, not only held in memory.
        CharlesConfiguration reloaded = (CharlesConfiguration) XmlSerializer.read(new File(System.getProperty("charles.config")));
        assertEquals(port, reloaded.getProxyConfiguration().getPort());
    }

    @Test
    void aclRangeAndSslLocationReachTheRunningProxy() throws Exception {
        ProxyConfiguration proxy = ctx.getConfiguration().getProxyConfiguration();
        List<IPRange> ranges = ctx.getConfiguration().getAccessControlConfiguration().getIpRanges();
        // The original values are kept for the finally block, because the context is shared with
        // the other tests.
        boolean decrypt = proxy.isDecryptSSL();
        LocationPatternConfiguration sslLocations = proxy.getSSLLocations();
        HttpsServer origin = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.setHttpsConfigurator(new HttpsConfigurator(SSLContextFactory.createServerContext("127.0.0.1")));
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        origin.start();
        try {
            ctx.getConfiguration().getAccessControlConfiguration().setWarn(false);
            ACLSettingsPanel acl = new ACLSettingsPanel();
            SettingsDialog aclDialog = show(acl);
            // invokeLater is needed because the click opens a modal input prompt, which answer
            // then fills in.
            SwingUtilities.invokeLater(button(acl, "添加")::doClick);
            answer("192.0.2.0/24");
            SwingUtilities.invokeAndWait(() -> assertTrue(aclDialog.save(true)));
            // Asks the running server's own check rather than the configuration, which shows that
            // saving reached the proxy.
            assertTrue(allowedByProxy("192.0.2.77"));
            assertFalse(allowedByProxy("198.51.100.7"));

            int port = origin.getAddress().getPort();
            SSLProxyingPanel ssl = new SSLProxyingPanel();
            SettingsDialog sslDialog = show(ssl);
            SwingUtilities.invokeAndWait(() -> {
                find(ssl, JCheckBox.class).setSelected(true);
                // the first table lists the included locations
                @SuppressWarnings("unchecked")
                AbstractRowsTableModel<RewriteTool> include = (AbstractRowsTableModel<RewriteTool>) find(ssl, JTable.class).getModel();
                // The location is written in host:port form, matching the CONNECT authority used
                // below.
                include.addRow(new DefaultLocationMatch(new Location("127.0.0.1:" + port)));
                assertTrue(sslDialog.save(true));
            });
            // the proxy now decrypts the tunnel: the request inside it is recorded
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getActualHTTPPort())) {
                String authority = "127.0.0.1:" + port;
                socket.getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                InputStream in = socket.getInputStream();
                // The reply head ends at an empty line; readLine trims the trailing \r.
                while (!readLine(in).isEmpty()) {
                    // the CONNECT reply's head
                }
                // TLS is layered over the already connected proxy socket. Passing false means
                // closing tls does not close socket; the try block closes it.
                SSLSocket tls = (SSLSocket) SSLContextFactory.createClientContext(null, 0).getSocketFactory().createSocket(socket, "127.0.0.1", port, false);
                tls.getOutputStream().write(("GET /secret HTTP/1.1\r\nHost: " + authority + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                assertTrue(new String(tls.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("ok"));
            }
            // A recorded https transaction with the inner path shows that the tunnel was
            // decrypted, not just passed through.
            assertTrue(recorded(t -> "https".equals(t.getProtocol()) && "/secret".equals(t.getFile())));
        } finally {
            origin.stop(0);
            ctx.getConfiguration().getAccessControlConfiguration().setIpRanges(ranges);
            proxy.setDecryptSSL(decrypt);
            proxy.setSSLLocations(sslLocations);
            ctx.getProxyManager().refreshAccessControl();
        }
    }

    @Test
    void wrongPortAndRangeAreRefusedWithTheirMessages() throws Exception {
        int port = ctx.getConfiguration().getProxyConfiguration().getPort();
        ProxySettingsPanel panel = new ProxySettingsPanel();
        SettingsDialog dialog = show(panel);
        JTextField httpPort = find(panel.proxiesPanel, JTextField.class);
        SwingUtilities.invokeAndWait(() -> httpPort.setText("80a"));
        SwingUtilities.invokeLater(() -> dialog.save(true));
        JOptionPane message = waitForMessage();
        assertEquals("HTTP代理端口: 请输入有效的整数.", String.valueOf(message.getMessage()));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
        assertTrue(dialog.isDisplayable());
        assertEquals(port, ctx.getConfiguration().getProxyConfiguration().getPort());
        SwingUtilities.invokeAndWait(dialog::close);

        ACLSettingsPanel acl = new ACLSettingsPanel();
        SettingsDialog aclDialog = show(acl);
        int rows = find(acl, JTable.class).getRowCount();
        SwingUtilities.invokeLater(button(acl, "添加")::doClick);
        // The last octet, 300, is above 255, so the address must be refused.
        answer("192.0.2.300");
        // Cancels the error message shown for the bad address and returns its text.
        assertEquals("无效的IP地址: 192.0.2.300", answer(null));
        // The row count is unchanged: the refused address added no row.
        assertEquals(rows, find(acl, JTable.class).getRowCount());
        SwingUtilities.invokeAndWait(aclDialog::close);
    }

    @Test
    void exportReimportsTheChosenSections() throws Exception {
        CharlesConfiguration config = ctx.getConfiguration();
        ConfigurationImportExport io = ConfigurationImportExport.getInstance();
        // Options are looked up by their labels, and only these two sections are exported.
        List<ConfigurationImportExport$Option<?>> chosen = List.of(io.getOption("录制设置"), io.getOption("访问控制"));
        int max = config.getRecordingConfiguration().getMaxTransactions();
        List<IPRange> ranges = config.getAccessControlConfiguration().getIpRanges();
        try {
            config.getRecordingConfiguration().setMaxTransactions(4321);
            config.getAccessControlConfiguration().setIpRanges(new ArrayList<>(List.of(new IPRange("10.1.0.0/16"))));
            ConfigurationImportExport$CharlesExport export = new ConfigurationImportExport$CharlesExport();
            ConfigurationImportExport.populateExport(config, export, chosen);
            File file = File.createTempFile("settings-export", ".xml");
            file.deleteOnExit();
            assertTrue(ConfigurationImportExport.writeExport(export, file));

            config.getRecordingConfiguration().setMaxTransactions(5);
            config.getAccessControlConfiguration().setIpRanges(new ArrayList<>());
            ConfigurationImportExport$CharlesExport read = io.readExport(file);
            // The file holds exactly the chosen sections; comparing as sets ignores their order.
            assertEquals(Set.copyOf(chosen), Set.copyOf(io.sectionsIn(read)));
            ConfigurationImportExport.importConfiguration(read, config, io.sectionsIn(read));
            assertEquals(4321, config.getRecordingConfiguration().getMaxTransactions());
            assertTrue(config.getAccessControlConfiguration().getIpRanges().get(0).matches(InetAddress.getByName("10.1.2.3")));
        } finally {
            config.getRecordingConfiguration().setMaxTransactions(max);
            config.getAccessControlConfiguration().setIpRanges(ranges);
        }
    }

    @Test
    void addedThrottlePresetIsUsedByTheProxy() throws Exception {
        ThrottlingConfiguration throttling = ctx.getConfiguration().getThrottlingConfiguration();
        List<ThrottlingConfiguration$ThrottlePreset> presets = new ArrayList<>(throttling.getPresets());
        ThrottlingConfiguration$ThrottleSetting setting = throttling.getSetting();
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        origin.start();
        try {
            ThrottleSettingsPanel panel = new ThrottleSettingsPanel();
            SettingsDialog dialog = show(panel);
            List<JTextField> fields = all(panel, JTextField.class);
            JComboBox<?> presetBox = find(panel, JComboBox.class);
            // Ten fields are filled in panel order. Index 4 receives 600, which the saved setting
            // later reports as its latency.
            String[] values = {"100000", "100000", "100", "100", "600", "1500", "100", "100", "100", "100"};
            SwingUtilities.invokeAndWait(() -> {
                find(panel, JCheckBox.class).setSelected(true);
                for (int i = 0; i < values.length; i++) {
                    fields.get(i).setText(values[i]);
                }
            });
            // invokeLater is needed because the click opens a modal prompt for the preset name.
            SwingUtilities.invokeLater(button(panel, "添加预设")::doClick);
            answer("测试预设");
            // another preset, then the new one again: its values come back into the form
            SwingUtilities.invokeAndWait(() -> presetBox.setSelectedIndex(0));
            assertFalse("600".equals(fields.get(4).getText()));
            SwingUtilities.invokeAndWait(() -> {
                // The new preset is the last item.
                presetBox.setSelectedIndex(presetBox.getItemCount() - 1);
                assertEquals("600", fields.get(4).getText());
                assertTrue(dialog.save(true));
            });
            assertEquals("测试预设", throttling.getPresets().get(throttling.getPresets().size() - 1).getName());
            assertEquals(600, throttling.getSetting().getLatency());

            long start = System.nanoTime();
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getActualHTTPPort())) {
                int port = origin.getAddress().getPort();
                OutputStream out = socket.getOutputStream();
                out.write(("GET http://127.0.0.1:" + port + "/slow HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("ok"));
            }
            // Nanoseconds divided by 1_000_000 give milliseconds; for example, 650_000_000 ns is
            // 650 ms. A 600 ms latency must keep the round trip at 600 ms or more.
            assertTrue((System.nanoTime() - start) / 1_000_000 >= 600, "the preset's latency holds the response");
        } finally {
            origin.stop(0);
            // Throttling is switched off at the proxy and the presets are restored, so later
            // requests are not slowed.
            ctx.getProxyManager().setThrottling(false);
            throttling.setPresets(presets);
            throttling.setSetting(setting);
        }
    }

    /** Whether the running HTTP proxy lets a client at this address in. */
    private static boolean allowedByProxy(String address) throws Exception {
        // Reflection reaches the proxy's own access check instead of reading the configuration
        // back.
        Field server = ProxyManager.class.getDeclaredField("httpServer");
        server.setAccessible(true);
        Method isAllowed = ProxyContext.class.getDeclaredMethod("isAllowed", Socket.class);
        isAllowed.setAccessible(true);
        InetAddress client = InetAddress.getByName(address);
        // An unconnected socket that reports the chosen address, so any client address can be
        // tested without a real connection.
        return (Boolean) isAllowed.invoke(server.get(ctx.getProxyManager()), new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return client;
            }
        });
    }

    private static boolean recorded(java.util.function.Predicate<Transaction> wanted) throws InterruptedException {
        // Tries for up to 50 × 100 ms, about 5 s, because recording finishes off this thread.
        for (int i = 0; i < 50; i++) {
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{ctx.getProxyManager().getRecordingSession()})) {
                if (wanted.test(t)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time so that nothing beyond the line is consumed, because the TLS
        // handshake follows on the same stream. At end of stream it returns what it has, or ""
        // when nothing was read, which ends the caller's loop.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** Answers the input dialog shown next (null cancels it) and returns its message. */
    private static String answer(String text) throws Exception {
        JOptionPane pane = waitForMessage();
        SwingUtilities.invokeAndWait(() -> {
            if (text != null) {
                pane.setInputValue(text);
            }
            // Setting the value is what the pane's own buttons do; it ends the dialog's modal
            // wait.
            pane.setValue(text != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
        });
        return String.valueOf(pane.getMessage());
    }

    private static SettingsDialog show(SettingsPanel panel) throws Exception {
        SettingsDialog[] dialog = new SettingsDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            // Each dialog gets a new JFrame as its owner.
            dialog[0] = new SettingsDialog(new JFrame(), "测试", panel);
            dialog[0].setVisible(true);
        });
        return dialog[0];
    }

    private static JOptionPane waitForMessage() throws InterruptedException {
        // Waits up to about 10 s for any showing dialog that holds an option pane.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = find(((JDialog) window).getContentPane(), JOptionPane.class);
                    if (pane != null) {
                        return pane;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message shown");
    }
}
