package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;

/** -version: prints the version and exits. */
public final class VersionCommand implements Command {
    private CharlesContext context;

    @Override
    public void setContext(CharlesContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Reads the context, so setContext must have been called first.
        System.out.println(context.getVersionName());
        // Ends the JVM with status 0 right after the version is printed.
        System.exit(0);
    }
}
