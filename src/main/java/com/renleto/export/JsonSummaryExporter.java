package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON summary of the transactions: one object per transaction with its URL, status, type,
 * times and sizes, without headers or bodies.
 */
public class JsonSummaryExporter extends SessionExporter {

    @Override
    public String getExtension() {
        // Same extension as the JSON session file, though this holds no headers or bodies.
        return "chlsj";
    }

    @Override
    public String getDescription() {
        return "JSON摘要文件";
    }

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        List<Transaction> transactions = new ArrayList<>(collector.getTransactions());
        transactions.sort(new TransactionStartComparator());
        JSONArray array = new JSONArray();
        for (Transaction t : transactions) {
            JSONObject o = new JSONObject()
                    .put("url", HarExporter.url(t))
                    .put("status", t.getStatus() != null ? t.getStatus().name() : null)
                    .put("method", t.getMethod())
                    .put("protocolVersion", t.getProtocolVersion())
                    .put("requestSize", t.getRequestSize())
                    .put("responseSize", t.getResponseSize())
                    .put("contentType", HeaderFormatter.getContentType(t.getResponseHeader()));
            if (t.getResponseHeader() != null) {
                // responseCode is present only when a response header exists.
                o.put("responseCode", t.getResponseStatus());
            }
            if (t.getStartTime() != null) {
                o.put("startTime", DateParser.format(t.getStartTime(), ZoneId.systemDefault()));
                if (t.getEndTime() != null) {
                    // Milliseconds, only with both times, and not clamped, so it can be negative,
                    // unlike the HAR time.
                    o.put("duration", t.getEndTime().getTime() - t.getStartTime().getTime());
                }
            }
            array.put(o);
        }
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Indent of 2; flushed but not closed, so out stays open.
        array.write(writer, 2, 0);
        writer.flush();
    }
}
