package com.xk72.charles.gui.frames;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Collects bytes written to stdout or stderr and adds each whole line to the log. */
final class LogSink extends OutputStream {
    private final LogFrame frame;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    LogSink(LogFrame frame) {
        this.frame = frame;
    }

    @Override
    public synchronized void write(int b) {
        // A line reaches the log only at '\n', decoded whole so multi-byte characters stay intact;
        // a trailing '\r' is dropped, so CRLF and LF print alike.
        if (b == '\n') {
            String text = new String(line.toByteArray(), Charset.defaultCharset());
            line.reset();
            frame.println(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
        } else {
            line.write(b);
        }
    }
}
