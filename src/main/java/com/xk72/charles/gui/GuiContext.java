package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.FileManagerActions;
import com.xk72.charles.gui.session.HighlightManager;
import com.xk72.charles.SessionFileManager;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.session.FocusManager;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The context of the GUI: messages go to dialogs and the frame's status line, files are opened
 * into session frames.
 */
public class GuiContext extends CharlesContext {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.GuiContext");

    private final FocusManager hostFocusManager = new FocusManager();
    private final HighlightManager highlightManager = new HighlightManager();
    // held while a proxied request is composed so two composers do not run at once
    private final ReentrantLock proxyLock = new ReentrantLock();

    public GuiContext() {
        // the frame's own listener keeps unsaved sessions from being lost on exit
        addListener(prompt -> !CharlesFrame.isCreated() || CharlesFrame.getInstance().confirmExit(prompt));
    }

    public static GuiContext getInstance() {
        return (GuiContext) CharlesContext.getInstance();
    }

    @Override
    protected SessionFileManager createFileManager() {
        return new FileManagerActions();
    }

    public FocusManager getHostFocusManager() {
        return hostFocusManager;
    }

    public HighlightManager getHighlightManager() {
        return highlightManager;
    }

    public boolean lockForProxy() {
        return proxyLock.tryLock();
    }

    public void unlockForProxy() {
        if (proxyLock.isHeldByCurrentThread()) {
            proxyLock.unlock();
        }
    }

    private static Component parent() {
        return CharlesFrame.isCreated() ? CharlesFrame.getInstance() : null;
    }

    @Override
    public void info(String title, String string) {
        runOnEdt(() -> ExtendedJOptionPane.showMessage(parent(), string, title, JOptionPane.INFORMATION_MESSAGE));
    }

    @Override
    public void error(String title, String details, Throwable throwable) {
        super.error(title, details, throwable);
        Object message = details != null ? details : title;
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            JTextArea area = new JTextArea(trace.toString(), 10, 60);
            area.setEditable(false);
            message = new Object[]{details != null ? details : String.valueOf(throwable.getMessage()), new JScrollPane(area)};
        }
        Object shown = message;
        runOnEdt(() -> ExtendedJOptionPane.showMessage(parent(), shown, title, JOptionPane.ERROR_MESSAGE));
    }

    @Override
    public void status(String string) {
        super.status(string);
        if (CharlesFrame.isCreated()) {
            SwingUtilities.invokeLater(() -> CharlesFrame.getInstance().setStatus(string));
        }
    }

    @Override
    public int options(String title, String message, String details, int defaultNo, String[] labels, String initialValue) {
        int[] result = new int[1];
        Runnable ask = () -> result[0] = JOptionPane.showOptionDialog(parent(), details != null ? message + "\n\n" + details : message,
                title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, labels, initialValue);
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (Exception e) {
                logger.warning("无法提示输入选项: " + e);
                return defaultNo;
            }
        }
        return result[0];
    }

    @Override
    public void activate() {
        if (CharlesFrame.isCreated()) {
            SwingUtilities.invokeLater(() -> CharlesFrame.getInstance().bringToFront());
        }
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
