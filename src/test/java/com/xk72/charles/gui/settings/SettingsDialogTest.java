package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.XmlSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The settings dialog's OK: refused input keeps everything as it was; accepted input is applied and saved. */
class SettingsDialogTest {
    private static CharlesContext ctx;

    @BeforeAll
    static void context() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        if (CharlesContext.getInstance() == null) {
            File dir = Files.createTempDirectory("charles-settings").toFile();
            System.setProperty("charles.data", new File(dir, "data").getPath());
            System.setProperty("charles.config", new File(dir, "charles.config").getPath());
            new CharlesContext() {
            }.init();
        }
        ctx = CharlesContext.getInstance();
    }

    @Test
    void refusedPreSaveKeepsDialogOpenAndConfigurationUnchanged() throws Exception {
        int port = ctx.getConfiguration().getProxyConfiguration().getPort();
        AtomicBoolean saved = new AtomicBoolean();
        SettingsPanel panel = new SettingsPanel("测试") {
            @Override
            public boolean preSave() throws SettingsException {
                throw new SettingsException("端口", "请输入有效的端口.");
            }

            @Override
            public boolean save() {
                saved.set(true);
                ctx.getConfiguration().getProxyConfiguration().setPort(port + 1);
                return true;
            }
        };
        SettingsDialog dialog = show(panel);
        SwingUtilities.invokeLater(() -> dialog.save(true));
        JOptionPane message = waitForMessage();
        assertTrue(String.valueOf(message.getMessage()).startsWith("端口: 请输入有效的端口."));
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());

        assertFalse(saved.get());
        assertTrue(dialog.isDisplayable());
        assertEquals(port, ctx.getConfiguration().getProxyConfiguration().getPort());
        SwingUtilities.invokeAndWait(dialog::close);
    }

    @Test
    void proxyPortChangeIsAppliedAndSaved() throws Exception {
        int port;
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
        assertEquals(port, ctx.getProxyManager().getActualHTTPPort());
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(socket.isConnected());
        }
        CharlesConfiguration reloaded = (CharlesConfiguration) XmlSerializer.read(new File(System.getProperty("charles.config")));
        assertEquals(port, reloaded.getProxyConfiguration().getPort());
    }

    private static SettingsDialog show(SettingsPanel panel) throws Exception {
        SettingsDialog[] dialog = new SettingsDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new SettingsDialog(new JFrame(), "测试", panel);
            dialog[0].setVisible(true);
        });
        return dialog[0];
    }

    private static JOptionPane waitForMessage() throws InterruptedException {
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

    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
