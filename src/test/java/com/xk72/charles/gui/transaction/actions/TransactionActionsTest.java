package com.xk72.charles.gui.transaction.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.xk72.charles.gui.GuiTestSupport.all;
import static com.xk72.charles.gui.GuiTestSupport.button;
import static com.xk72.charles.gui.GuiTestSupport.find;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.GuiContext;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.session.TransactionManager;
import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.frames.EditableTransactionViewPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.breakpoints.BreakpointsFrame;
import com.xk72.charles.tools.breakpoints.BreakpointsTool;
import com.xk72.charles.tools.breakpoints.BreakpointsTool$BreakpointsConfiguration;
import com.xk72.charles.tools.breakpoints.BreakpointsTool$BreakpointsConfiguration$Breakpoint;
import com.xk72.net.Location;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compose, breakpoint editing and diff on requests recorded through the proxy, in the main window (run under xvfb-run). */
class TransactionActionsTest {
    /**
     * Static state shared by all tests in the class: the context, the main window and the origin
     * server.
     */
    private static GuiContext ctx;
    private static CharlesFrame frame;
    private static HttpServer origin;
    /**
     * Copy-on-write because the origin's handler thread appends while the test and EDT threads
     * read.
     */
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // There is one context per JVM, so an existing GUI context from another test is reused.
        if (CharlesContext.getInstance() instanceof GuiContext) {
            ctx = (GuiContext) CharlesContext.getInstance();
        } else {
            // made only when the JVM has no GUI context yet
            GuiTestSupport.useTempConfig();
            ctx = GuiTestSupport.TestContext.create();
            ctx.init();
            // A dynamic port avoids clashes. The proxy's real port is read back through
            // getActualHTTPPort in send.
            ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(true);
            ctx.start();
        }
        try {
            frame = CharlesFrame.getInstance();
        } catch (NoCharlesFrameException e) {
            // CharlesFrame.getInstance throws when no frame exists. The frame and its recording
            // session are then built on the EDT.
            SwingUtilities.invokeAndWait(() -> {
                frame = new CharlesFrame(ctx);
                frame.setVisible(true);
                // a recording session frame, as the GUI start opens
                Session session = new Session();
                frame.addFrame(new SessionFrame(session));
                ctx.getProxyManager().setRecordingSession(session);
            });
        }
        // Loopback on port 0, so the origin gets a free port. Proxied requests address it by that
        // port.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            // Recorded as "METHOD URI body". The tests match whole entries such as "POST /compose
            // edited".
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Paths ending in "missing" get 404, which gives the diff test two different status
            // lines. The length 2 matches "ok".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        origin.start();
    }

    @AfterAll
    static void stop() {
        if (origin != null) {
            origin.stop(0);
        }
    }

    @Test
    void composeSendsTheEditedRequest() throws Exception {
        Transaction recorded = post("/compose", "hello");
        SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
        SwingUtilities.invokeAndWait(() -> TransactionManager.getInstance().compose(recorded));
        // the composed copy is selected and shown in its editors
        Component view = await(() -> sessionFrame.getCurrentViewPanel() instanceof EditableTransactionViewPanel
                ? sessionFrame.getCurrentViewPanel().getComponent() : null);
        SwingUtilities.invokeAndWait(() -> {
            JTextComponent editor = textEditor((Container) view);
            assertEquals("hello", editor.getText());
            editor.setText("edited");
            // 执行 sends the composed request. The wait below passes only once the origin has
            // received the edited body.
            button((Container) view, "执行").doClick();
        });
        await(() -> received.contains("POST /compose edited") ? true : null);
    }

    /** Through the main window, as a breakpoint first opens its frame there; the body edit changes its length. */
    @Test
    void breakpointEditIsWhatTheServerReceives() throws Exception {
        BreakpointsTool tool = ctx.getTool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration config = (BreakpointsTool$BreakpointsConfiguration) tool.getConfiguration();
        // The current breakpoints and enabled flag are saved so finally can restore them for other
        // tests.
        List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints = new ArrayList<>(config.getBreakpoints());
        boolean enabled = config.isToolEnabled();
        config.getBreakpoints().add(new BreakpointsTool$BreakpointsConfiguration$Breakpoint(
                new Location("127.0.0.1:" + origin.getAddress().getPort() + "/held"), null, true, false));
        config.setToolEnabled(true);
        tool.update();
        try {
            // send blocks until the held request is released and answered, so it runs off the test
            // thread.
            Thread client = new Thread(() -> {
                try {
                    send("/held", "hello");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            client.start();
            // the held request is shown in the breakpoints frame
            BreakpointsFrame breakpointsFrame = await(() -> find(frame.getContentPane(), BreakpointsFrame.class));
            // The frame can appear before its content. Waiting for a button ensures the editor and
            // 执行 exist.
            await(() -> find(breakpointsFrame, JButton.class));
            SwingUtilities.invokeAndWait(() -> {
                JTextComponent editor = textEditor(breakpointsFrame);
                assertEquals("hello", editor.getText());
                editor.setText("changed");
                button(breakpointsFrame, "执行").doClick();
            });
            // Bounded at 10 s. If the client never finishes, the assertion below reports what was
            // received.
            client.join(10000);
            assertTrue(received.contains("POST /held changed"), received.toString());
        } finally {
            config.setBreakpoints(breakpoints);
            config.setToolEnabled(enabled);
            tool.update();
        }
    }

    @Test
    void diffShowsTheChangedLines() throws Exception {
        Transaction a = post("/diff", "one\ntwo\nthree");
        // A path ending in "missing" makes the origin answer 404, so the response panes differ as
        // well as the bodies.
        Transaction b = post("/diff-missing", "one\n2\nthree");
        SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
        AtomicReference<List<String>> panes = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            new DiffAction(new ModelNode[]{a, b}).actionPerformed(null);
            DiffPanel diff = (DiffPanel) sessionFrame.getCurrentViewPanel();
            List<String> texts = new ArrayList<>();
            for (JTextPane pane : all((Container) diff.getComponent(), JTextPane.class)) {
                texts.add(pane.getText());
            }
            panes.set(texts);
        });
        List<String> request = Arrays.asList(panes.get().get(0).split("\n"));
        // The pane starts with the headers, which also differ by path, so the body lines are
        // located by their first line.
        int one = request.indexOf(" one");
        // Unified diff prefixes: a space marks an unchanged line, "-" a line only in a, "+" a line
        // only in b.
        assertEquals(List.of(" one", "-two", "+2", " three"), request.subList(one, one + 4));
        List<String> response = Arrays.asList(panes.get().get(1).split("\n"));
        assertTrue(response.contains("-HTTP/1.1 200 OK") && response.contains("+HTTP/1.1 404 Not Found") && response.contains(" ok"), response.toString());
    }

    /** Posts the body through the proxy and returns the transaction it recorded. */
    private static Transaction post(String path, String body) throws Exception {
        send(path, body);
        return await(() -> {
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{ctx.getProxyManager().getRecordingSession()})) {
                // Waits for a response body as well, because the transaction can be recorded
                // before its response arrives. Matching the body as well as the path picks the
                // right transaction when a path repeats.
                if (path.equals(t.getFile()) && body.equals(t.getDecodedRequestBodyAsString()) && t.getResponseBody() != null) {
                    return t;
                }
            }
            return null;
        });
    }

    private static void send(String path, String body) throws Exception {
        int port = origin.getAddress().getPort();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Sent to the proxy port with an absolute URL in the request line, as a proxy request
        // carries.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getActualHTTPPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST http://127.0.0.1:" + port + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Type: text/plain\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            socket.getInputStream().readAllBytes();
        }
    }

    /** The request's text editor, its tab chosen as a user would. */
    private static JTextComponent textEditor(Container view) {
        // Takes the first tabbed pane that offers a 文本 tab and selects it, which builds its
        // editor.
        for (JTabbedPane tabs : all(view, JTabbedPane.class)) {
            int index = tabs.indexOfTab("文本");
            if (index >= 0) {
                tabs.setSelectedIndex(index);
                return find((Container) tabs.getComponentAt(index), JTextComponent.class);
            }
        }
        throw new AssertionError("no text editor");
    }

    /**
     * Polls the condition on the EDT up to 100 times, 100 ms apart (about 10 s). A null result
     * means not yet.
     */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            AtomicReference<T> value = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    value.set(condition.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (value.get() != null) {
                return value.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

}
