package com.xk72.util;

public final class Threads {
    private Threads() {
    }

    /** Starts the task on a new daemon thread. */
    public static Thread start(Runnable task) {
        // Named after the task's class; an anonymous class gives an empty name.
        Thread thread = new Thread(task, task.getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
