package com.xk72.charles.gui;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.FindOptions;
import com.xk72.charles.gui.find.FindOptions$Scope;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.session.navigation.SequenceNavigator;
import com.xk72.charles.gui.session.trees.StructureTreeModel;
import com.xk72.charles.gui.transaction.frames.PathViewPanel;
import com.xk72.charles.gui.transaction.frames.TransactionViewPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The main window as the GUI start builds it (run under xvfb-run). */
class CharlesFrameTest {
    private static GuiContext ctx;
    private static CharlesFrame frame;

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        GuiTestSupport.useTempConfig();
        ctx = GuiTestSupport.TestContext.create();
        ctx.init();
        ctx.getConfiguration().getProxyConfiguration().setDynamicHTTPPort(true);
        ctx.start();
        SwingUtilities.invokeAndWait(() -> {
            frame = new CharlesFrame(ctx);
            frame.setVisible(true);
            frame.startRecording();
        });
    }

    @AfterAll
    static void stop() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(() -> frame.setVisible(false));
        }
    }

    @Test
    void frameOpensWithMenusAndRecordingSession() throws Exception {
        List<String> menus = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenuBar bar = frame.getJMenuBar();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus.add(bar.getMenu(i).getText());
            }
        });
        assertEquals(List.of("文件", "编辑", "查看", "代理", "工具", "窗口", "帮助"), menus);
        assertTrue(frame.getSelectedFrame() instanceof SessionFrame);
        Session recording = ctx.getProxyManager().getRecordingSession();
        assertSame(((SessionFrame) frame.getSelectedFrame()).getSession(), recording);
        assertTrue(frame.getSelectedFrame().getTitle().endsWith(" *"), "the recording session is marked");
    }

    @Test
    void findLocatesTransactionByText() throws Exception {
        SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
        Transaction other = transaction("http://example.test/a", "nothing here");
        Transaction wanted = transaction("http://example.test/b", "the needle is here");
        sessionFrame.getSession().addTransaction(other);
        sessionFrame.getSession().addTransaction(wanted);

        AtomicReference<AdvancedFindDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            dialog.set(new AdvancedFindDialog(frame, sessionFrame));
            dialog.get().search(new FindOptions(false, false, false, 31, "needle", FindOptions$Scope.SESSION, null));
        });
        AtomicReference<ModelNode> selected = new AtomicReference<>();
        for (int i = 0; i < 100 && selected.get() != wanted; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                dialog.get().findNext();
                selected.set(sessionFrame.getSelectedModelNode());
            });
        }
        assertSame(wanted, selected.get());
        SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
    }

    /** One click of 下一个 moves one hit, as Edit > find next does. */
    @Test
    void findNextButtonStepsOneHit() throws Exception {
        SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
        List<Transaction> hits = List.of(transaction("http://example.test/s1", "stepword"),
                transaction("http://example.test/s2", "stepword"), transaction("http://example.test/s3", "stepword"));
        hits.forEach(sessionFrame.getSession()::addTransaction);

        AtomicReference<AdvancedFindDialog> dialog = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            dialog.set(new AdvancedFindDialog(frame, sessionFrame));
            dialog.get().search(new FindOptions(false, false, false, 31, "stepword", FindOptions$Scope.SESSION, null));
        });
        JTree tree = GuiTestSupport.find(dialog.get().getContentPane(), JTree.class);
        JButton next = GuiTestSupport.button(dialog.get().getContentPane(), "下一个");
        AtomicReference<Boolean> ready = new AtomicReference<>(false);
        for (int i = 0; i < 100 && !ready.get(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> ready.set(next.isEnabled() && tree.getModel().getChildCount(tree.getModel().getRoot()) == 3));
        }
        List<ModelNode> selected = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(() -> {
                next.doClick();
                selected.add(sessionFrame.getSelectedModelNode());
            });
        }
        assertEquals(hits.subList(0, 2), selected);
        SwingUtilities.invokeAndWait(() -> dialog.get().dispose());
    }

    /** Help > SSL 代理 > reset asks first; closing the question keeps the root certificate. */
    @Test
    void closingTheResetQuestionKeepsTheRootCertificate() throws Exception {
        X509Certificate root = ctx.getSSLManager().getCACertificate();
        AtomicReference<JMenuItem> reset = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenu help = frame.getJMenuBar().getMenu(6);
            for (Component c : help.getMenuComponents()) {
                if (c instanceof JMenu && ((JMenu) c).getText().startsWith("SSL")) {
                    for (Component item : ((JMenu) c).getMenuComponents()) {
                        if (item instanceof JMenuItem && ((JMenuItem) item).getText().startsWith("重置")) {
                            reset.set((JMenuItem) item);
                        }
                    }
                }
            }
        });
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        SwingUtilities.invokeLater(() -> {
            reset.get().doClick();
            done.set(true);
        });
        JDialog question = null;
        for (int i = 0; i < 100 && question == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    question = (JDialog) w;
                }
            }
        }
        assertNotNull(question, "the reset asks first");
        JDialog closed = question;
        SwingUtilities.invokeLater(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.get());
        assertSame(root, ctx.getSSLManager().getCACertificate());
    }

    /** A closed session window no longer follows the shared preferences; an open one does. */
    @Test
    void closedSessionFrameStopsFollowingThePreferences() throws Exception {
        UserInterfaceConfiguration ui = ctx.getConfiguration().getUserInterfaceConfiguration();
        boolean autoScroll = ui.isAutoScroll();
        Field followed = AbstractSessionFrame.class.getDeclaredField("autoScrollSequence");
        followed.setAccessible(true);
        SessionFrame recording = frame.findSessionFrame(ctx.getProxyManager().getRecordingSession());
        AtomicReference<SessionFrame> closed = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            closed.set(new SessionFrame(new Session()));
            frame.addFrame(closed.get());
            closed.get().getCloseAction().actionPerformed(null);
            frame.bringToFront(recording);
        });
        try {
            ui.setAutoScroll(!autoScroll);
            assertEquals(autoScroll, followed.get(closed.get()));
            assertEquals(!autoScroll, followed.get(recording));
        } finally {
            ui.setAutoScroll(autoScroll);
        }
    }

    /** Showing another node disposes the transaction's view; showing the transaction again follows it again. */
    @Test
    void replacedTransactionViewStopsFollowingItsTransaction() throws Exception {
        SessionFrame sessionFrame = (SessionFrame) frame.getSelectedFrame();
        Transaction t = transaction("http://example.test/view/t", "body");
        sessionFrame.getSession().addTransaction(t);
        Field listeners = ModelNode.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<Integer> counts = new ArrayList<>();
        for (ModelNode node : new ModelNode[]{t, t.getParent(), t}) {
            Class<?> shown = node == t ? TransactionViewPanel.class : PathViewPanel.class;
            AtomicReference<Boolean> done = new AtomicReference<>(false);
            for (int i = 0; i < 100 && !done.get(); i++) {
                Thread.sleep(50);
                SwingUtilities.invokeAndWait(() -> {
                    sessionFrame.select(node);
                    done.set(shown.isInstance(sessionFrame.getCurrentViewPanel()));
                });
            }
            assertTrue(done.get());
            List<?> following = (List<?>) listeners.get(t);
            counts.add(following == null ? 0 : following.size());
        }
        assertEquals(counts.get(0) - 1, counts.get(1));
        assertEquals(counts.get(0), counts.get(2));
    }

    /** A request through the proxy shows in the recording frame's structure tree (under its host) and sequence tree. */
    @Test
    void proxiedRequestShowsInStructureAndSequence() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.ISO_8859_1));
            exchange.close();
        });
        origin.start();
        int port = origin.getAddress().getPort();
        SwingUtilities.invokeAndWait(() -> { }); // queued reloads from startup run first: the views must follow the recording itself
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), ctx.getProxyManager().getActualHTTPPort())) {
            s.getOutputStream().write(("GET http://127.0.0.1:" + port + "/gui/seen HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\nok"));
        } finally {
            origin.stop(0);
        }
        Session recording = ctx.getProxyManager().getRecordingSession();
        SessionFrame sessionFrame = frame.findSessionFrame(recording);
        Transaction t = null;
        for (int i = 0; i < 100 && t == null; i++) {
            Thread.sleep(50);
            t = new NodeCollector().collect(new ModelNode[]{recording}).stream()
                    .filter(x -> x.getPort() == port && "/gui/seen".equals(x.getFile())).findFirst().orElse(null);
        }
        assertNotNull(t, "recorded");
        ModelNode host = t;
        while (host.getParent() != recording) {
            host = host.getParent();
        }
        List<Object> structure = new ArrayList<>();
        List<Object> sequence = new ArrayList<>();
        Transaction recorded = t;
        AtomicReference<StructureTreeModel> model = new AtomicReference<>();
        for (int i = 0; i < 100 && !(structure.contains(host) && sequence.contains(recorded)); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                structure.clear();
                sequence.clear();
                for (JTree tree : trees(sessionFrame, new ArrayList<>())) {
                    if (tree.getModel() instanceof StructureTreeModel) {
                        model.set((StructureTreeModel) tree.getModel());
                        rows(tree, structure);
                    } else if (tree.getModel() instanceof SequenceNavigator) {
                        rows(tree, sequence);
                    }
                }
            });
        }
        assertTrue(structure.contains(host), "the host is a row of the structure view: " + structure);
        assertTrue(sequence.contains(recorded), "the transaction is a row of the sequence view: " + sequence);
        assertTrue(reaches(model.get(), host, recorded), "the structure leads from the host down to the transaction");
    }

    /** File > Save writes the selected session; opening the file gives a frame with the same transactions. */
    @Test
    void savedSessionReopensWithSameTransactions() throws Exception {
        Session session = new Session();
        session.addTransaction(transaction("http://example.test/one", "first"));
        session.addTransaction(transaction("http://example.test:8080/two?x=1", "second"));
        File file = new File(Files.createTempDirectory("session-save").toFile(), "saved.chls");
        SessionFrame recording = frame.findSessionFrame(ctx.getProxyManager().getRecordingSession());
        AtomicReference<SessionFrame> saved = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            saved.set(new SessionFrame(session));
            frame.addFrame(saved.get());
            saved.get().setFile(file);
            JMenu menu = frame.getJMenuBar().getMenu(0);
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null && menu.getItem(i).getAction() == frame.getActionSwitchboard().saveAction) {
                    menu.getItem(i).doClick();
                }
            }
        });
        try {
            assertTrue(file.length() > 0, "saved");
            Session reopened = ctx.getFileManager().importFile(file);
            List<Transaction> before = new NodeCollector().collect(new ModelNode[]{session});
            List<Transaction> after = new NodeCollector().collect(new ModelNode[]{reopened});
            assertEquals(before.size(), after.size());
            for (int i = 0; i < before.size(); i++) {
                assertEquals(before.get(i).getMethod(), after.get(i).getMethod());
                assertEquals(before.get(i).toURL(), after.get(i).toURL());
                assertArrayEquals(before.get(i).getResponseBody(), after.get(i).getResponseBody());
            }
            AtomicReference<SessionFrame> shown = new AtomicReference<>();
            for (int i = 0; i < 100 && shown.get() == null; i++) {
                SwingUtilities.invokeAndWait(() -> shown.set(frame.findSessionFrame(reopened)));
            }
            assertNotNull(shown.get(), "opened in a frame of its own");
            assertEquals(file, shown.get().getFile());
            assertFalse(shown.get().isDirty(), "a file just opened has no unsaved changes");
            SwingUtilities.invokeAndWait(() -> shown.get().getCloseAction().actionPerformed(null));
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                saved.get().setDirty(false); // no unsaved-changes prompt even when saving failed
                saved.get().getCloseAction().actionPerformed(null);
                frame.bringToFront(recording);
            });
        }
    }

    private static List<JTree> trees(Container c, List<JTree> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTree) {
                found.add((JTree) child);
            } else if (child instanceof Container) {
                trees((Container) child, found);
            }
        }
        return found;
    }

    private static void rows(JTree tree, List<Object> nodes) {
        for (int i = 0; i < tree.getRowCount(); i++) {
            nodes.add(tree.getPathForRow(i).getLastPathComponent());
        }
    }

    private static boolean reaches(StructureTreeModel model, Object from, Object target) {
        for (int i = 0; i < model.getChildCount(from); i++) {
            Object child = model.getChild(from, i);
            if (child == target || reaches(model, child, target)) {
                return true;
            }
        }
        return false;
    }

    private static Transaction transaction(String url, String body) throws Exception {
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setURL(new URL(url));
        t.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
        t.setStatus(ProxyEventStatus.COMPLETE);
        return t;
    }
}
