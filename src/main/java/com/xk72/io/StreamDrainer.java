package com.xk72.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end on a daemon thread and discards it, so that a child process writing
 * to it never blocks on a full pipe.
 */
public final class StreamDrainer {

    private StreamDrainer() {
    }

    /**
     * Returns at once. The new thread owns the stream and closes it at end of stream or on a read
     * error.
     */
    public static void drain(InputStream in) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream stream = in) {
                while (stream.read(buffer) != -1) {
                    // discarded
                }
            } catch (IOException e) {
                // the process ended or closed the stream
            }
        }, "StreamDrainer");
        // A daemon thread, so a child process that never closes its output does not keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
    }
}
