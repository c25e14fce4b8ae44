package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

/** Remembers that the WebSocket message limit warning is not to be shown again. */
final class RecordingSettingsPanel$LimitsPanel$MessageLimitWarning implements ExtendedJOptionPane.DontShowAgain {
    RecordingSettingsPanel$LimitsPanel$MessageLimitWarning(RecordingSettingsPanel$LimitsPanel panel) {
    }

    @Override
    public void dontShowAgain() {
        // The key must match the one checked before the warning is shown, or the warning keeps
        // coming back.
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.messages", true);
    }
}
