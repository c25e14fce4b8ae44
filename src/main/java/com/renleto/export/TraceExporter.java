/*
 * Writes a node collector's transactions as a line-based text trace. export sorts the returned
 * list by start time and sets up the shared printStream and writer, which every write helper then
 * uses, so the helpers only work after export has assigned them. The output is two header lines
 * and a blank line, then, for each transaction, "label: value" lines ending in a blank line. Null
 * values are skipped. Headers and bodies are written as blocks with an end marker and their raw
 * bytes in between.
 */
package com.renleto.export;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.TransactionStartComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.InputReader;
import com.xk72.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TraceExporter extends SessionExporter {


    @Override
    public final String getExtension() {
        return formatName;
    }

    @Override
    public final String getDescription() {
        return formatDescription;
    }

    @Override
    public final void export(final NodeCollector nodeCollector, final OutputStream outputStream) throws IOException {
        final List<Transaction> transactions = nodeCollector.getTransactions();

        // Sorts the list returned by the collector, so transactions come out ordered by start
        // time.
        Collections.sort(transactions, new TransactionStartComparator());

        // Text goes through writer and raw body bytes go straight to printStream, so both share
        // one stream and the order of flushes decides the byte order.
        printStream = new PrintStream(outputStream, false);
        writer = new PrintWriter(new OutputStreamWriter(printStream, "UTF-8"));

        writeStringField("HTTP-Trace-Version", "1.0");
        // The generator value is the prefix plus the running application's version name.
        writeStringField("Generator", "Charles/" + CharlesContext.getInstance().getVersionName());
        writer.println();

        for (final Transaction transaction : transactions) {
            writeTransaction(transaction);
        }

        writer.flush();
        // The writer is flushed first so its buffered text reaches the stream before printStream,
        // and the stream under it, is closed.
        printStream.close();
    }

    private void writeTransaction(final Transaction transaction) throws IOException {
        writeStringField("方法", transaction.getMethod());
        writeStringField("协议版本", transaction.getProtocolVersion());
        writeStringField("协议", transaction.getProtocol());
        writeStringField("Host", transaction.getHost());
        // A port of -1 means none was set, so the port line is left out.
        if (transaction.getPort() != -1) {
            writeIntField("端口", transaction.getPort());
        }
        writeStringField("文件", transaction.getFile());
        writeAddressField("远程地址", transaction.getRemoteAddress());
        writeAddressField("客户端地址", transaction.getClientAddress());
        writeDateField("开始时间", transaction.getStartTime());
        writeLongField("DNS持续时间", transaction.getDnsDuration());
        writeLongField("连接持续时间", transaction.getConnectDuration());
        writeDateField("请求开始时间", transaction.getRequestBeginTime());
        writeDateField("请求时间", transaction.getRequestCompleteTime());
        writeDateField("响应时间", transaction.getResponseBeginTime());
        writeDateField("结束时间", transaction.getEndTime());
        // The sizes are boxed to go through writeLongField's null check.
        writeLongField("请求头大小", (long) transaction.getRequestHeaderSize());
        writeLongField("响应头大小", (long) transaction.getResponseHeaderSize());
        writeLongField("请求体大小", Long.valueOf(transaction.getRequestSize()));
        writeLongField("响应体大小", Long.valueOf(transaction.getResponseSize()));
        // The exception goes before the body blocks so it stays among the single-line fields.
        writeExceptionField("异常", transaction.getException());
        writeBooleanField("请求体已解码", transaction.isRequestBodyDecoded());
        writeBooleanField("响应体已解码", transaction.isResponseBodyDecoded());
        writeBodyField("请求头", transaction.getRequestHeader());
        writeBodyField("响应头", transaction.getResponseHeader());
        writeBytesField("请求体", transaction.getRequestBody());
        writeBytesField("响应体", transaction.getResponseBody());
        writer.println();
    }

    private void writeLabel(final String label) {
        writer.print(label);
        writer.print(": ");
    }

    private void writeStringField(final String label, final String value) {
        if (value != null) {
            writeLabel(label);
            writer.println(value);
        }
    }

    /**
     * Has no null check because a primitive always has a value, so the line is always written.
     */
    private void writeIntField(final String label, final int value) {
        writeLabel(label);
        writer.println(value);
    }

    private void writeLongField(final String label, final Long value) {
        if (value != null) {
            writeLabel(label);
            writer.println(value);
        }
    }

    private void writeBooleanField(final String label, final boolean value) {
        writeLabel(label);
        writer.println(value);
    }

    private void writeDateField(final String label, final Date value) {
        if (value != null) {
            writeLabel(label);
            writer.println(DateParser.format(value, ZoneId.systemDefault()));
        }
    }

    private void writeAddressField(final String label, final InetAddress value) {
        if (value != null) {
            writeLabel(label);
            writer.println(value.getHostAddress());
        }
    }

    private void writeExceptionField(final String label, final Exception exception) {
        if (exception != null) {
            writeLabel(label);
            writer.print(exception.getClass().getName());
            writer.print(": ");
            // Newlines in the message become spaces so the field stays on one line. A null message
            // leaves "ClassName: " followed by the line end.
            if (exception.getMessage() != null) {
                writer.println(StringUtils.replace(StringUtils.normalize(exception.getMessage()), "\n", " "));
            } else {
                writer.println();
            }
        }
    }

    /**
     * Headers are turned into bytes and then written in the same block form as bodies.
     */
    private void writeBodyField(final String label, final Fields message) throws IOException {
        if (message != null) {
            writeBytesField(label, message.toByteArray());
        }
    }

    /**
     * Writes "label:<<MARKER", a line end, the raw bytes, a line end, and then MARKER again. A
     * reader takes everything up to the marker line as the data.
     */
    private void writeBytesField(final String label, final byte[] bytes) throws IOException {
        if (bytes != null) {
            writer.print(label);
            writer.print(":<<");

            final String EOF = createBoundary(bytes);
            writer.println(EOF);
            // The bytes bypass writer's buffer, so without this flush the label and marker could
            // land after the body.
            writer.flush();

            printStream.write(bytes);

            // This line end makes the closing marker start on its own line even when the data does
            // not end with one.
            writer.print('\n');
            writer.println(EOF);
        }
    }


    // Builds an end marker that does not occur anywhere in the data
    private static String createBoundary(final byte[] data) {
        String EOF = InputReader.bytesToString(data);
        StringBuffer EOFBuilder = new StringBuffer(60);
        EOFBuilder.append("--EOF-");
        EOFBuilder.append(System.currentTimeMillis());
        EOFBuilder.append('-');

        // Appends random digits until the marker is no longer found in the data. For example, if
        // the data contains "--EOF-<millis>-", the marker grows to "--EOF-<millis>-7" and is
        // checked again.
        while (EOF.indexOf(EOFBuilder.toString()) != -1) {
            EOFBuilder.append((int) (10 * Math.random()));
        }
        return EOFBuilder.toString();
    }






    /**
     * Returned by getExtension as the extension of the files this exporter writes.
     */
    private static String formatName = "trace";
    private static String formatDescription = "HTTP跟踪文件";

    /**
     * Assigned anew on each export call and shared by all the write helpers.
     */
    private PrintStream printStream;
    private PrintWriter writer;
}
