package com.xk72.charles.gui.session.tables;

/** A size in bytes that prints as B, KB or MB and sorts by bytes. */
public final class SizeValue implements Comparable<SizeValue> {
    private final long bytes;

    public SizeValue(long bytes) {
        this.bytes = bytes;
    }

    public long getBytes() {
        return bytes;
    }

    public int compareTo(SizeValue o) {
        return Long.compare(bytes, o.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SizeValue && ((SizeValue) o).bytes == bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }

    @Override
    public String toString() {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // For example, 1536 gives "1.50 KB" and 3145728 gives "3.00 MB". Sorting uses the raw
        // bytes, not this text.
        return bytes < 1024 * 1024 ? String.format("%.2f KB", bytes / 1024.0) : String.format("%.2f MB", bytes / (1024.0 * 1024));
    }
}
