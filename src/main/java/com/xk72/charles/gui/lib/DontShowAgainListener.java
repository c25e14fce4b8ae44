package com.xk72.charles.gui.lib;

/** Stops a panel asking to save unsaved changes when it closes. */
final class DontShowAgainListener implements ExtendedJOptionPane.DontShowAgain {
    private final UnsavedChangesVetoListener listener;

    DontShowAgainListener(UnsavedChangesVetoListener listener) {
        this.listener = listener;
    }

    @Override
    public void dontShowAgain() {
        // Turns the save prompt off for this panel; nothing here turns it back on.
        listener.panel.setPromptToSave(false);
    }
}
