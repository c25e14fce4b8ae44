package com.xk72.charles;

import java.util.logging.Logger;

/** Ends the application in order (preferences saved) when a TERM or INT signal arrives. */
final class TerminateHandler implements TerminateHook {
    private static final Logger LOG = Logger.getLogger("com.xk72.charles.Termination");
    private final CharlesContext context;

    TerminateHandler(CharlesContext context) {
        this.context = context;
    }

    @Override
    public void terminate(String signalName) {
        LOG.info("收到信号 " + signalName + ", 正在退出");
        // Takes the same path as quitting. When the exit is refused, this signal does nothing
        // more.
        context.exit(0, false);
    }
}
