package com.xk72.charles;

import java.util.logging.Logger;

/** The JVM shutdown hook: saves the preferences however the process ends. */
final class RewriteTool extends Thread {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.Shutdown");
    private final CharlesContext context;

    RewriteTool(CharlesContext context, String name) {
        super(name);
        this.context = context;
    }

    @Override
    public void run() {
        LOG.fine("保存首选项");
        // Runs on every orderly JVM exit, including exit() and TERM or INT signals, so preferences
        // are saved even when no window is closed.
        context.saveConfig();
    }
}
