package com.xk72.util;

import java.util.TimerTask;
import javax.swing.SwingUtilities;

/** Runs the action on the event thread once, a quiet period after the last trigger. */
public class Debouncer {
    private final Runnable action;
    private final long delay;
    private TimerTask pending;

    public Debouncer(Runnable action, long delay) {
        this.action = action;
        this.delay = delay;
    }

    public synchronized void trigger() {
        // Each trigger cancels the pending run, so only the last trigger of a burst fires.
        if (pending != null) {
            pending.cancel();
        }
        pending = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only hands the action over to the Swing event thread.
                SwingUtilities.invokeLater(action);
            }
        };
        SharedTimer.schedule(pending, delay);
    }
}
