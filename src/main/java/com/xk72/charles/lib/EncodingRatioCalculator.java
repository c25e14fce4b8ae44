package com.xk72.charles.lib;

import java.util.Date;

/**
 * Formats sizes, durations, ratios and dates for display.
 */
public interface EncodingRatioCalculator {

    /** e.g. "512 bytes", "1.50 KB", "2.00 MB". */
    String formatSize(long bytes);

    /** e.g. "250 ms", "1.25 s", "2 m 5 s". */
    String formatDuration(long millis);

    /** e.g. 0.423 gives "42.3%". */
    String formatPercent(double ratio);

    /**
     * EncodingFactory gives "-" for null.
     */
    String formatDate(Date date);

    /** The share of the decoded size saved by the encoding, e.g. "65.0%"; "-" when unknown. */
    String formatCompression(long encodedSize, long decodedSize);
}
