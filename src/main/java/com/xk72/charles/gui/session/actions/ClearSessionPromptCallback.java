package com.xk72.charles.gui.session.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

/** "Don't ask again" on the clear prompt turns the prompt off. */
final class ClearSessionPromptCallback implements ExtendedJOptionPane.DontShowAgain {
    ClearSessionPromptCallback(ClearSessionAction action) {
    }

    public void dontShowAgain() {
        // Saved immediately, so the prompt stays off after a restart.
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setPromptToClearSession(false);
        CharlesContext.getInstance().saveConfig();
    }
}
