package com.xk72.proxy;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * An outbound socket opened by the proxy. When throttled, its streams are held to the given
 * bandwidth (bytes per second, 0 = unlimited) and each response waits the latency first.
 */
public class ProxySocket extends Socket {
    private long bytesPerSecondDown;
    private long bytesPerSecondUp;
    private int latency;
    private InputStream in;
    private OutputStream out;

    public ProxySocket(InetAddress address, int port) throws IOException {
        super(address, port);
        // Disables Nagle so small request writes are sent at once instead of waiting to coalesce.
        setTcpNoDelay(true);
    }

    public final void setThrottle(long bytesPerSecondDown, long bytesPerSecondUp, int latency) {
        this.bytesPerSecondDown = bytesPerSecondDown;
        this.bytesPerSecondUp = bytesPerSecondUp;
        this.latency = latency;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // The choice to wrap is made once, on the first call, so setThrottle must come before the
        // streams are first taken. Rate values set later are still read by an existing wrapper.
        if (in == null) {
            in = bytesPerSecondDown > 0 || latency > 0 ? new ThrottledInputStream(super.getInputStream()) : super.getInputStream();
        }
        return in;
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = bytesPerSecondUp > 0 || latency > 0 ? new ThrottledOutputStream(super.getOutputStream()) : super.getOutputStream();
        }
        return out;
    }

    /** Set by a write, so the next read pays the round-trip latency once. */
    private volatile boolean awaitingResponse;

    /**
     * Sleeps until the time the given bytes are due at this rate. For example, 1000 bytes at 10000
     * B/s are due 100 ms after start.
     */
    private static void pace(long bytesPerSecond, long start, long bytes) {
        if (bytesPerSecond <= 0) {
            return;
        }
        long due = start + bytes * 1000 / bytesPerSecond;
        sleep(due - System.currentTimeMillis());
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The sleep ends early, and the interrupt flag is restored so the caller can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private final class ThrottledInputStream extends FilterInputStream {
        ThrottledInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masked to 0..255 so a 0xFF byte is not mistaken for end of stream.
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            long start = System.currentTimeMillis();
            if (bytesPerSecondDown > 0) {
                // small reads keep the pacing smooth
                len = (int) Math.max(1, Math.min(len, bytesPerSecondDown / 10 + 1));
            }
            int n = super.read(b, off, len);
            // Latency is paid once, after the first read that follows a write. The start is then
            // reset so that the wait is not counted against the bandwidth.
            if (awaitingResponse) {
                awaitingResponse = false;
                sleep(latency);
                start = System.currentTimeMillis();
            }
            if (n > 0) {
                pace(bytesPerSecondDown, start, n);
            }
            return n;
        }
    }

    private final class ThrottledOutputStream extends FilterOutputStream {
        ThrottledOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Set before writing, so the reply that follows waits the latency.
            awaitingResponse = true;
            // Same tenth-of-a-second chunks as reads; unthrottled writes go out in one piece.
            int chunk = bytesPerSecondUp > 0 ? (int) Math.max(1, bytesPerSecondUp / 10 + 1) : len;
            while (len > 0) {
                int n = Math.min(chunk, len);
                long start = System.currentTimeMillis();
                out.write(b, off, n);
                pace(bytesPerSecondUp, start, n);
                off += n;
                len -= n;
            }
        }
    }
}
