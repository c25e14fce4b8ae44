package com.xk72.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IOUtils {
    private IOUtils() {
    }

    /** Writes a whole file through an output stream. */
    public interface StreamWriter {
        void write(OutputStream out) throws IOException;
    }

    /** True if the directory exists, or can be made, and accepts writes. */
    public static boolean canWrite(File dir) {
        // An existing directory is used as is; otherwise mkdirs must succeed.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        return dir.canWrite();
    }

    /**
     * Writes to a temporary file beside the target and then moves it into place, so a failed
     * write leaves the old file intact. Missing parent directories are made.
     */
    public static void writeFile(File file, StreamWriter writer) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建目录: " + dir);
        }
        // The temporary file sits in the target's directory so the move stays on one file system.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            writer.write(out);
        } catch (IOException | RuntimeException e) {
            tmp.delete();
            throw e;
        }
        // REPLACE_EXISTING lets the move overwrite an existing target.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies until the end of input and closes neither stream. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        // Flushes but leaves out open.
        out.flush();
        return total;
    }

    public static void copy(File source, File dest) throws IOException {
        // Both streams are closed here; an existing dest is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    public static void copyFile(File source, File dest) throws IOException {
        copy(source, dest);
    }

    /** Reads until the buffer is full or the input ends; returns the number of bytes read. */
    public static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        // Loops because read may return fewer bytes than asked.
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
}
