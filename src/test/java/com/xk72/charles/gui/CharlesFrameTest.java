package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.FindOptions;
import com.xk72.charles.gui.find.FindOptions$Scope;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The main window as the GUI start builds it (run under xvfb-run). */
class CharlesFrameTest {
    private static GuiContext ctx;
    private static CharlesFrame frame;

    /** The context is one per JVM: a GUI one replaces whatever another test left. */
    static final class TestContext extends GuiContext {
        static GuiContext create() {
            instance = null;
            return new TestContext();
        }

        // no dialogs: a message must not hold up the test
        @Override
        public void info(String title, String string) {
            System.out.println(title + ": " + string);
        }

        @Override
        public void error(String title, String details, Throwable throwable) {
            System.err.println(title + ": " + details);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        if (System.getProperty("charles.config") == null) {
            File dir = Files.createTempDirectory("charles-gui").toFile();
            System.setProperty("charles.data", new File(dir, "data").getPath());
            System.setProperty("charles.config", new File(dir, "charles.config").getPath());
        }
        ctx = TestContext.create();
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

    private static Transaction transaction(String url, String body) throws Exception {
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setURL(new URL(url));
        t.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
        t.setStatus(ProxyEventStatus.COMPLETE);
        return t;
    }
}
