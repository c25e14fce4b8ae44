package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import org.json.JSONException;
import org.json.JSONWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Writes the JSON session file (.chlsj) that {@link SessionJsonImporter} reads: an array with one
 * object per transaction, its keys in the importer's order ("protocolVersion" before the request,
 * then "response").
 */
public class JsonSessionExporter extends SessionExporter {

    @Override
    public String getExtension() {
        return "chlsj";
    }

    @Override
    public String getDescription() {
        return "JSON会话文件";
    }

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        List<Transaction> transactions = new ArrayList<>(collector.getTransactions());
        transactions.sort(new TransactionStartComparator());
        // The writer is flushed but not closed, so out stays open for the caller.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            JSONWriter json = new JSONWriter(writer);
            json.array();
            for (Transaction t : transactions) {
                writeTransaction(json, t);
            }
            json.endArray();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        writer.flush();
    }

    private static void writeTransaction(JSONWriter json, Transaction t) {
        json.object();
        // The status is written by enum name, null when unset.
        json.key("status").value(t.getStatus() != null ? t.getStatus().name() : null);
        json.key("method").value(t.getMethod());
        json.key("protocolVersion").value(t.getProtocolVersion());
        json.key("scheme").value(t.getProtocol());
        json.key("host").value(t.getHost());
        // No port (-1) is written as null.
        json.key("port").value(t.getPort() != -1 ? Integer.valueOf(t.getPort()) : null);
        // Path and query are separate keys here, unlike the single file value in HAR.
        json.key("path").value(t.getPath());
        json.key("query").value(t.getQuery());
        json.key("remoteAddress").value(address(t.getRemoteAddress()));
        json.key("clientAddress").value(address(t.getClientAddress()));
        json.key("times").object()
                .key("start").value(date(t.getStartTime()))
                .key("requestBegin").value(date(t.getRequestBeginTime()))
                .key("requestComplete").value(date(t.getRequestCompleteTime()))
                .key("responseBegin").value(date(t.getResponseBeginTime()))
                .key("end").value(date(t.getEndTime()))
                .endObject();
        json.key("durations").object()
                .key("dns").value(t.getDnsDuration())
                .key("connect").value(t.getConnectDuration())
                .key("ssl").value(t.getSslDuration())
                .endObject();
        // The ssl object only when protocol or cipher suite is known; either inside may still be
        // null.
        if (t.getSslProtocol() != null || t.getCipherSuite() != null) {
            json.key("ssl").object().key("protocol").value(t.getSslProtocol())
                    .key("cipherSuite").value(t.getCipherSuite()).endObject();
        }
        if (t.getAlpnProtocol() != null) {
            json.key("alpn").object().key("protocol").value(t.getAlpnProtocol()).endObject();
        }
        writeMessage(json, "request", t.getRequestHeader(), t.getRequestBody(), t.isRequestBodyDecoded());
        writeMessage(json, "response", t.getResponseHeader(), t.getResponseBody(), t.isResponseBodyDecoded());
        // the importer reads these two with nextString, so they are left out when absent
        if (t.getNotes() != null) {
            json.key("notes").value(t.getNotes());
        }
        if (t.getException() != null) {
            // String.valueOf turns a null message into the text "null", so a string is always
            // written.
            json.key("exception").value(String.valueOf(t.getException().getMessage()));
        }
        json.endObject();
    }

    private static void writeMessage(JSONWriter json, String key, Fields header, byte[] body, boolean decoded) {
        // A message with neither header nor body is left out entirely.
        if (header == null && body == null) {
            return;
        }
        json.key(key).object();
        if (header != null) {
            json.key("header").object();
            // firstLine only for HTTP fields; other Fields kinds write just the headers.
            if (header instanceof HttpFields) {
                json.key("firstLine").value(((HttpFields) header).getFirstLine());
            }
            json.key("headers").array();
            for (int i = 0; i < header.getFieldCount(); i++) {
                json.object().key("name").value(header.getFieldName(i)).key("value").value(header.getFieldValue(i)).endObject();
            }
            json.endArray().endObject();
        }
        if (body != null) {
            String charset = HeaderFormatter.getCharset(HeaderFormatter.getContentType(header));
            String text = bodyText(body, charset, true);
            json.key("body").object();
            if (text != null) {
                // The stored charset is UTF-8 when the header names none.
                json.key("text").value(text).key("charset").value(charset != null ? charset : "UTF-8");
            } else {
                // Bodies that are not text are stored base64 under encoded instead of text.
                json.key("encoding").value("base64").key("encoded").value(Base64.getEncoder().encodeToString(body));
            }
            // Records whether the content encoding had already been removed.
            json.key("decoded").value(decoded).endObject();
        }
        json.endObject();
    }

    private static String address(InetAddress address) {
        return address != null ? address.getHostAddress() : null;
    }

    private static String date(Date date) {
        // Times carry the local zone offset; null stays null.
        return date != null ? DateParser.format(date, ZoneId.systemDefault()) : null;
    }
}
