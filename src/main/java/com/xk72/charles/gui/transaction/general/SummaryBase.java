package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.model.ModelNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A two-column tree of names and values about the selected nodes, shown by SummaryTreeTablePanel.
 */
public abstract class SummaryBase {
    protected final Formatter formatter = new Formatter();

    public abstract TreeTableCell getTreeTableModel();

    public abstract void update(ModelNode[] nodes);

    public abstract void reset();

    protected String formatDate(Date date) {
        // A null date shows as "-", and so does formatTime.
        return date == null ? "-" : formatter.formatDate(date);
    }

    /** Date and time to the millisecond. */
    protected String formatTime(Date date) {
        // A new SimpleDateFormat is made on each call, so no instance is shared between calls.
        return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /** How much smaller the second size is than the first, as a percentage. */
    protected String formatRatio(long uncompressed, long compressed) {
        // This method takes the uncompressed size first, while formatCompression takes the
        // compressed size first.
        return formatter.formatCompression(compressed, uncompressed);
    }

    protected String formatEncodedSize(long encodedSize, long decodedSize) {
        // The encoded size, followed in brackets by how it compares with the decoded size.
        return formatter.formatSize(encodedSize) + " (" + formatter.formatCompression(encodedSize, decodedSize) + ")";
    }

    /** Sizes, durations and speeds as shown in the summaries. */
    public static class Formatter extends EncodingFactory {
        /** Bytes per second, e.g. "1.50 KB/s". */
        public String formatSpeed(float bytesPerSecond) {
            // The cast drops any fraction of a byte per second.
            return formatSize((long) bytesPerSecond) + "/s";
        }

        public String formatRate(float bytesPerSecond) {
            return formatSpeed(bytesPerSecond);
        }

        public void formatDuration(StringBuilder buf, long millis) {
            buf.append(formatDuration(millis));
        }

        /** An amount over a time in ms, per second: bytes give "KB/s", counts give a plain number. */
        public String formatRatio(long amount, long millis) {
            // Zero or negative time gives "-" instead of dividing by zero.
            if (millis <= 0) {
                return "-";
            }
            // Computed as a double, so 3000 over 1500 ms gives 2000 before number formatting, with
            // no long overflow from the multiply.
            return getNumberFormat().format(amount * 1000.0 / millis) + "/s";
        }
    }
}
