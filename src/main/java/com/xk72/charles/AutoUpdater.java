package com.xk72.charles;

import java.io.IOException;

/** The update check the user asks for from the Help menu; it runs in the background. */
public class AutoUpdater {
    public void checkNow() throws IOException {
        UpdateChecker.check(true);
    }
}
