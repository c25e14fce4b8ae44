package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

/** Remembers that the transaction limit warning is not to be shown again. */
final class RecordingSettingsPanel$LimitsPanel$TransactionLimitWarning implements ExtendedJOptionPane.DontShowAgain {
    RecordingSettingsPanel$LimitsPanel$TransactionLimitWarning(RecordingSettingsPanel$LimitsPanel panel) {
    }

    @Override
    public void dontShowAgain() {
        // The key must match the one checked before the warning is shown, or the warning keeps
        // coming back.
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().changeWarned("recording.limit.transactions", true);
    }
}
