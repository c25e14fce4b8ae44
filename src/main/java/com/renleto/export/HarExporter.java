package com.renleto.export;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Writes an HTTP Archive (HAR 1.2).
 */
public class HarExporter extends SessionExporter {

    @Override
    public String getExtension() {
        return "har";
    }

    @Override
    public String getDescription() {
        return "HTTP存档";
    }

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        List<Transaction> transactions = new ArrayList<>(collector.getTransactions());
        // Entries are written in start order.
        transactions.sort(new TransactionStartComparator());
        JSONArray entries = new JSONArray();
        for (Transaction t : transactions) {
            entries.put(entry(t));
        }
        CharlesContext context = CharlesContext.getInstance();
        JSONObject log = new JSONObject()
                .put("version", "1.2")
                .put("creator", new JSONObject().put("name", "Debugging Proxy")
                        .put("version", context != null && context.getVersionName() != null ? context.getVersionName() : ""))
                .put("entries", entries);
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Indent of 2; the writer is flushed but not closed, so out stays open.
        new JSONObject().put("log", log).write(writer, 2, 0);
        writer.flush();
    }

    private static JSONObject entry(Transaction t) {
        // The response reuses the request's version; HTTP/1.1 when unknown.
        String httpVersion = t.getProtocolVersion() != null ? t.getProtocolVersion() : "HTTP/1.1";
        JSONObject request = new JSONObject()
                .put("method", t.getMethod() != null ? t.getMethod() : "")
                .put("url", url(t))
                .put("httpVersion", httpVersion)
                .put("cookies", new JSONArray())
                .put("headers", headers(t.getRequestHeader()))
                .put("queryString", queryString(t.getQuery()))
                .put("headersSize", -1)
                .put("bodySize", t.getRequestBody() != null ? t.getRequestBody().length : 0);
        // postData only when a request body exists; its mimeType is "" without a Content-Type.
        if (t.getRequestBody() != null) {
            String mimeType = HeaderFormatter.getContentType(t.getRequestHeader(), "");
            request.put("postData", content(new JSONObject().put("mimeType", mimeType), t.getRequestHeader(), t.getRequestBody()));
        }
        byte[] body = t.getResponseBody();
        JSONObject response = new JSONObject()
                .put("status", t.getResponseHeader() != null ? t.getResponseStatus() : 0)
                .put("statusText", statusText(t.getResponseHeader()))
                .put("httpVersion", httpVersion)
                .put("cookies", new JSONArray())
                .put("headers", headers(t.getResponseHeader()))
                .put("content", content(new JSONObject().put("size", body != null ? body.length : 0)
                        .put("mimeType", HeaderFormatter.getContentType(t.getResponseHeader(), "")), t.getResponseHeader(), body))
                .put("redirectURL", t.getResponseHeader() != null && t.getResponseHeader().getField("Location") != null
                        ? t.getResponseHeader().getField("Location") : "")
                .put("headersSize", -1)
                .put("bodySize", body != null ? body.length : -1);
        JSONObject entry = new JSONObject()
                .put("startedDateTime", date(t.getStartTime() != null ? t.getStartTime() : t.getRequestBeginTime()))
                .put("time", span(t.getStartTime(), t.getEndTime()))
                .put("request", request)
                .put("response", response)
                .put("cache", new JSONObject())
                .put("timings", new JSONObject()
                        .put("blocked", -1)
                        .put("dns", orMinus(t.getDnsDuration()))
                        .put("connect", orMinus(t.getConnectDuration()))
                        .put("ssl", orMinus(t.getSslDuration()))
                        .put("send", span(t.getRequestBeginTime(), t.getRequestCompleteTime()))
                        .put("wait", span(t.getRequestCompleteTime(), t.getResponseBeginTime()))
                        .put("receive", span(t.getResponseBeginTime(), t.getEndTime())));
        if (t.getRemoteAddress() != null) {
            // The numeric address is written, never a host name.
            entry.put("serverIPAddress", t.getRemoteAddress().getHostAddress());
        }
        if (t.getNotes() != null) {
            entry.put("comment", t.getNotes());
        }
        return entry;
    }

    static String url(Transaction t) {
        String scheme = t.getProtocol() != null ? t.getProtocol() : "http";
        int port = t.getPort();
        boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + t.getHost() + (defaultPort ? "" : ":" + port) + (t.getFile() != null ? t.getFile() : "/");
    }

    private static JSONArray headers(Fields fields) {
        JSONArray array = new JSONArray();
        if (fields != null) {
            for (int i = 0; i < fields.getFieldCount(); i++) {
                array.put(new JSONObject().put("name", fields.getFieldName(i)).put("value", fields.getFieldValue(i)));
            }
        }
        return array;
    }

    private static JSONArray queryString(String query) {
        JSONArray array = new JSONArray();
        if (query != null && !query.isEmpty()) {
            // Pairs are not URL-decoded; "a=1&b" gives a=1 and b with value "", and "a&&b" adds an
            // entry with an empty name.
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                array.put(new JSONObject().put("name", eq != -1 ? pair.substring(0, eq) : pair)
                        .put("value", eq != -1 ? pair.substring(eq + 1) : ""));
            }
        }
        return array;
    }

    /** Adds the body as "text", base64-encoded (with "encoding") when it is not text. */
    private static JSONObject content(JSONObject content, Fields header, byte[] body) {
        if (body != null) {
            // With true, a null result means the body is not text, which switches to base64.
            String text = bodyText(body, HeaderFormatter.getCharset(HeaderFormatter.getContentType(header)), true);
            if (text != null) {
                content.put("text", text);
            } else {
                content.put("text", Base64.getEncoder().encodeToString(body)).put("encoding", "base64");
            }
        }
        return content;
    }

    private static String statusText(Fields header) {
        if (header instanceof HttpFields && ((HttpFields) header).getFirstLine() != null) {
            // "HTTP/1.1 404 Not Found" splits into at most three parts, so the reason keeps its
            // spaces; without a reason the text is "".
            String[] parts = ((HttpFields) header).getFirstLine().split(" ", 3);
            return parts.length == 3 ? parts[2] : "";
        }
        return "";
    }

    private static String date(Date date) {
        return DateParser.format(date != null ? date : new Date(0), ZoneId.systemDefault());
    }

    private static long span(Date from, Date to) {
        // Negative spans are clamped to 0; a missing end gives 0.
        return from != null && to != null ? Math.max(0, to.getTime() - from.getTime()) : 0;
    }

    private static long orMinus(Long value) {
        // HAR uses -1 for a timing that does not apply.
        return value != null ? value : -1;
    }
}
