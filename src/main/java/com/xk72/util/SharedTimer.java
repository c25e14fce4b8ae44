package com.xk72.util;

import java.util.Timer;
import java.util.TimerTask;

/** One daemon timer thread shared by the periodic UI refreshes. */
public final class SharedTimer {
    /**
     * Daemon, so it never holds the JVM open; all tasks share one thread, so a slow task delays
     * the rest.
     */
    private static final Timer TIMER = new Timer("Shared Timer", true);

    private SharedTimer() {
    }

    public static void schedule(TimerTask task, long delay, long period) {
        TIMER.schedule(task, delay, period);
    }

    public static void schedule(TimerTask task, long delay) {
        TIMER.schedule(task, delay);
    }
}
