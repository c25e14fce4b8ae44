package com.xk72.charles.gui.session;

/**
 * The settings a repeat starts from. Advanced repeat keeps the last values entered in its dialog,
 * so the default configuration carries nothing of its own yet.
 */
public final class ComposeConfiguration {
    private static final ComposeConfiguration DEFAULT = new ComposeConfiguration();

    private ComposeConfiguration() {
    }

    public static ComposeConfiguration getDefaultComposeConfiguration() {
        return DEFAULT;
    }
}
