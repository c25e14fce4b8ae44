package com.xk72.charles.lib;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * The display formatter for sizes, durations and ratios.
 */
public class EncodingFactory implements EncodingRatioCalculator {
    /**
     * One shared instance. Formats are made per call because DecimalFormat is not thread-safe.
     */
    private static final EncodingFactory INSTANCE = new EncodingFactory();

    public static EncodingRatioCalculator getInstance() {
        return INSTANCE;
    }

    /** Grouped whole numbers, e.g. "100,000". */
    public static NumberFormat getNumberFormat() {
        // A new instance on each call, using the default locale's grouping.
        return NumberFormat.getIntegerInstance();
    }

    @Override
    public String formatSize(long bytes) {
        // Binary steps of 1024: 1023 gives "1023 bytes" and 1536 gives "1.50 KB". Negative values
        // stay in bytes.
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        DecimalFormat df = new DecimalFormat("0.00");
        if (bytes < 1024L * 1024) {
            return df.format(bytes / 1024.0) + " KB";
        }
        if (bytes < 1024L * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024)) + " MB";
        }
        return df.format(bytes / (1024.0 * 1024 * 1024)) + " GB";
    }

    @Override
    public String formatDuration(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60000) {
            // For example, 1250 gives "1.25 s".
            return new DecimalFormat("0.00").format(millis / 1000.0) + " s";
        }
        // Whole minutes plus truncated seconds: 125400 gives "2 m 5 s".
        return (millis / 60000) + " m " + (millis % 60000) / 1000 + " s";
    }

    @Override
    public String formatPercent(double ratio) {
        return new DecimalFormat("0.0").format(ratio * 100) + "%";
    }

    @Override
    public String formatDate(Date date) {
        return date != null ? DateFormat.getDateTimeInstance().format(date) : "-";
    }

    @Override
    public String formatCompression(long encodedSize, long decodedSize) {
        // A decoded size of zero would divide by zero. A negative result means the encoding grew:
        // 150 encoded from 100 decoded gives "-50.0%".
        if (decodedSize <= 0 || encodedSize < 0) {
            return "-";
        }
        return formatPercent(1.0 - (double) encodedSize / decodedSize);
    }
}
