package com.xk72.charles.tools;

import java.util.TimerTask;

/** One timed Auto Save run. */
final class AutoSaveTask extends TimerTask {
    private final AutoSaveTool tool;

    AutoSaveTask(AutoSaveTool tool) {
        this.tool = tool;
    }

    @Override
    public void run() {
        // Runs on the scheduling Timer's thread, not the Swing event thread.
        tool.saveSession();
    }
}
