/*
 * Writes a session's transactions as CSV: one header row, then one row per transaction, in
 * start-time order. export sorts the collector's list, writes the fixed header, then hands each
 * transaction to writeTransaction. writeTransaction must emit its fields in exactly the header's
 * order so the columns line up. Timestamps go through formatDate, which uses one SimpleDateFormat
 * held by this exporter, and the two compression columns use the shared ratio calculator.
 */
package com.renleto.export;

import com.xk72.csv.CsvWriter;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.lib.EncodingRatioCalculator;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CsvExporter extends SessionExporter {

    /**
     * File extension reported to callers through getExtension, given without a leading dot.
     */
    private final static String extension = "csv";
    private final static String descriptionText = 
    	"\u9017\u53f7\u5206\u9694\u6587\u4ef6"; 

    /**
     * Day, abbreviated month name, four-digit year and 24-hour time to the second. The month name
     * follows the JVM default locale, because no locale is passed.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    /**
     * Used only for the request and response compression columns at the end of each row.
     */
    private final EncodingRatioCalculator ratioCalculator = EncodingFactory.getInstance();

    @Override
    public final String getExtension() {
        return extension;
    }

    @Override
    public final String getDescription() {
        return descriptionText;
    }

    @Override
    public final void export(NodeCollector collector, OutputStream out) {
        // The list is sorted in place. If the collector returns its own backing list rather than a
        // copy, its order changes too.
        List<Transaction> transactionsAndAggregates = collector.getTransactions();
        // Collections.sort is stable, so transactions with equal start times keep the order the
        // collector gave them.
        Collections.sort(transactionsAndAggregates, new TransactionStartComparator());
        CsvWriter writer = new CsvWriter(new PrintWriter(out));

        // The 33 header fields must stay in step with the 33 fields writeTransaction writes;
        // adding, removing or moving one here needs the same change there.
        writer.writeField("URL");
        writer.writeField("\u72b6\u6001");
        writer.writeField("\u54cd\u5e94\u4ee3\u7801");
        writer.writeField("\u534f\u8bae");
        writer.writeField("\u65b9\u6cd5");
        writer.writeField("Content-Type");
        writer.writeField("\u5ba2\u6237\u5730\u5740");
        writer.writeField("\u5ba2\u6237\u7aef\u7aef\u53e3");
        writer.writeField("\u8fdc\u7a0b\u5730\u5740");
        writer.writeField("\u8fdc\u7a0b\u7aef\u53e3");
        writer.writeField("\u5f02\u5e38");
        writer.writeField("\u8bf7\u6c42\u5f00\u59cb\u65f6\u95f4");
        writer.writeField("\u8bf7\u6c42\u7ed3\u675f\u65f6\u95f4");
        writer.writeField("\u54cd\u5e94\u5f00\u59cb\u65f6\u95f4");
        writer.writeField("\u54cd\u5e94\u7ed3\u675f\u65f6\u95f4");
        writer.writeField("\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("DNS\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("\u8fde\u63a5\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("SSL\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("\u8bf7\u6c42\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("\u54cd\u5e94\u6301\u7eed\u65f6\u95f4 (\u6beb\u79d2)");
        writer.writeField("\u5ef6\u8fdf (\u6beb\u79d2)");
        writer.writeField("\u901f\u5ea6 (KB/s)");
        writer.writeField("\u8bf7\u6c42\u901f\u5ea6 (KB/s)");
        writer.writeField("\u54cd\u5e94\u901f\u5ea6 (KB/s)");
        writer.writeField("\u8bf7\u6c42\u63e1\u624b\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u8bf7\u6c42\u6807\u5934\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u8bf7\u6c42\u6b63\u6587\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u54cd\u5e94\u63e1\u624b\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u54cd\u5e94\u5934\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u54cd\u5e94\u6b63\u6587\u5927\u5c0f (\u5b57\u8282)");
        writer.writeField("\u8bf7\u6c42\u538b\u7f29");
        writer.writeField("\u54cd\u5e94\u538b\u7f29");
        // Ends the header row before any data row is written.
        writer.endRow();

        // An empty collection yields a file with only the header row.
        Iterator<Transaction> it = transactionsAndAggregates.iterator();
        
        while (it.hasNext()) {

            Transaction transaction = it.next();
            writeTransaction(transaction, writer);

        }

        // Called once, after the last row. The OutputStream itself is not closed here; the caller
        // owns it.
        writer.finish();

    }

    /**
     * Each step writes exactly one field, either a value or an empty field, so every row has the
     * same 33 columns whichever values are missing.
     */
    private void writeTransaction(Transaction transaction, CsvWriter writer) {
        writer.writeField(transaction.toString());
        writer.writeField(transaction.getStatus());
        writer.writeField(Integer.valueOf(transaction.getResponseStatus()));
        writer.writeField(transaction.getProtocol());
        writer.writeField(transaction.getMethod());
        // The Content-Type column is empty in two cases: there is no response header, or the
        // header has no content type.
        if (transaction.getResponseHeader() != null) {
            String responseContentType;
            if ((responseContentType = HeaderFormatter.getContentType(transaction.getResponseHeader())) != null)
                writer.writeField(responseContentType);
            else
                writer.writeEmptyField();
        }
        else {
           writer.writeEmptyField();
        }
        // A null address becomes an empty string rather than the text "null".
        writer.writeField(transaction.getClientAddress() != null ? (Object)transaction.getClientAddress().toString() : "");
        // A negative port is treated as unset and left blank; port 0 is still written as "0".
        writer.writeField(transaction.getClientPort() < 0 ? "" : (Object)String.valueOf(transaction.getClientPort()));
        writer.writeField(transaction.getRemoteAddress() != null ? (Object)transaction.getRemoteAddress().toString() : "");
        writer.writeField(transaction.getActualPort() < 0 ? "" : (Object)String.valueOf(transaction.getActualPort()));
        if (transaction.getException() != null)
            writer.writeField(transaction.getException().toString());
        else
            writer.writeEmptyField();
        // formatDate gives null for a missing timestamp, and that null goes straight to
        // writeField.
        writer.writeField(formatDate(transaction.getStartTime()));
        writer.writeField(formatDate(transaction.getRequestCompleteTime()));
        writer.writeField(formatDate(transaction.getResponseBeginTime()));
        writer.writeField(formatDate(transaction.getEndTime()));
        writer.writeField(TransactionTimings.duration(transaction, null));
        writer.writeField(transaction.getDnsDuration());
        writer.writeField(transaction.getConnectDuration());
        writer.writeField(transaction.getSslDuration());
        writer.writeField(TransactionTimings.requestDuration(transaction, null));
        writer.writeField(TransactionTimings.responseDuration(transaction, null));
        writer.writeField(TransactionTimings.latency(transaction, null));
        // Each speed is divided by 1024.0f to match the KB/s columns; for example, 2048 becomes
        // 2.0. A null from the timing helper leaves the column blank instead of 0.
        Long speed;
        if ((speed = TransactionTimings.speed(transaction, null)) != null)
            writer.writeField(Float.valueOf(speed.longValue() / 1024.0f));
        else
            writer.writeEmptyField();
        Long requestSpeed;
        if ((requestSpeed = TransactionTimings.requestSpeed(transaction, null)) != null)
            writer.writeField(Float.valueOf(requestSpeed.longValue() / 1024.0f));
        else
            writer.writeEmptyField();
        Long responseSpeed;
        if ((responseSpeed = TransactionTimings.responseSpeed(transaction, null)) != null)
            writer.writeField(Float.valueOf(responseSpeed.longValue() / 1024.0f));
        else
            writer.writeEmptyField();
        // Handshake sizes of zero or below are written as blank, so a transaction with no
        // handshake shows an empty cell, not 0.
        if (transaction.getRequestHandshakeSize() > 0)
            writer.writeField(Integer.valueOf(transaction.getRequestHandshakeSize()));
        else
            writer.writeEmptyField();
        // Header sizes are written only when the header object exists, so a missing header is not
        // reported as size 0.
        if (transaction.getRequestHeader() != null)
            writer.writeField(Integer.valueOf(transaction.getRequestHeaderSize()));
        else
            writer.writeEmptyField();
        // Body sizes depend on hasRequestBody/hasResponseBody rather than on the size value
        // itself.
        if (transaction.hasRequestBody())
            writer.writeField(Long.valueOf(transaction.getRequestSize()));
        else
            writer.writeEmptyField();
        if (transaction.getResponseHandshakeSize() > 0)
            writer.writeField(Integer.valueOf(transaction.getResponseHandshakeSize()));
        else
            writer.writeEmptyField();
        if (transaction.getResponseHeader() != null)
            writer.writeField(Integer.valueOf(transaction.getResponseHeaderSize()));
        else
            writer.writeEmptyField();
        if (transaction.hasResponseBody())
            writer.writeField(Long.valueOf(transaction.getResponseSize()));
        else
            writer.writeEmptyField();
        // The ratio is written only when a content encoding is set. It compares the encoded size
        // from getRequestSize with the decoded size.
        if (transaction.getRequestContentEncoding() != null)
            writer.writeField(ratioCalculator.formatCompression(transaction.getRequestSize(), transaction.getDecodedRequestSize()));
        else
            writer.writeEmptyField();
        if (transaction.getResponseContentEncoding() != null)
            writer.writeField(ratioCalculator.formatCompression(transaction.getResponseSize(), transaction.getDecodedResponseSize()));
        else
            writer.writeEmptyField();
        writer.endRow();
    }

    /**
     * Returns Object so the result can go straight to writeField; a null date stays null instead
     * of becoming a string.
     */
    private Object formatDate(Date date) {
        if (date != null)
            return dateFormat.format(date);
        else
            return null;
    }

}
