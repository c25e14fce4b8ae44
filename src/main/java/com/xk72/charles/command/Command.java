package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

/** A one-shot command given on the command line; run() ends the process itself. */
public interface Command {
    void setContext(CharlesContext context);

    /**
     * Called after setContext. Implementations end the JVM themselves, as VersionCommand does.
     */
    void run();
}
