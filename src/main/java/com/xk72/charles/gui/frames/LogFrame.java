/*
 * A panel showing a read-only, fixed-width text log with timestamped lines and a right-click menu
 * for debug logging. println may be called from any thread. attachToStdOutAndErr copies everything
 * written to standard output and standard error into the log, while still passing it to the
 * original streams.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.TeeOutputStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogFrame extends SavableJPanel {

    /**
     * Used only inside println's lock, since SimpleDateFormat instances are not thread-safe.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    final JTextArea logPane;

    public static final Level DEBUG_LEVEL = Level.FINE;

    public LogFrame(String id) {
        super(id);
        StartupConfiguration startupConfiguration = CharlesContext.getInstance().getConfiguration().getStartupConfiguration();
        logPane = new JTextArea();
        logPane.setEditable(false);
        UIUtils.setupTextComponent(logPane);
        logPane.setFont(UIUtils.getFixedWidthFont());
        logPane.addMouseListener(new LogPopupListener(this, startupConfiguration));
        JScrollPane logScroller = new JScrollPane(logPane);
        UIUtils.applyStyle(logScroller);
        add(logScroller, BorderLayout.CENTER);
        setCloseAction(new CloseLogAction(this, "关闭 " + id));
    }

    public Component getInitialFocusComponent() {
        return logPane;
    }

    public void println(String s) {
        synchronized (logPane) {
            // Each line gets a yyyy/MM/dd HH:mm:ss stamp and a tab. The lock keeps lines from
            // concurrent callers whole.
            logPane.append(sdf.format(new Date()) + "\t" + s + "\n");
        }
    }

    public void attachToStdOutAndErr() {
        // Each call wraps the current System.out and System.err again, so calling it twice copies
        // every line into the log twice.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, new LogSink(this))));
        System.setErr(new PrintStream(new TeeOutputStream(System.err, new LogSink(this))));
    }

    protected void saveToFile(File file) {
    }

    public void switchActions(MenuActionSource actionSource) {
        super.switchActions(actionSource);
        // Points the shared clear menu action at this log whenever the panel takes over the menu
        // actions.
        actionSource.getAction("clear").setDelegate(new ClearLogAction(this, "清除 " + getTitle()));
    }
}
