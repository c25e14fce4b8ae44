package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Reads an HTTP Archive (HAR 1.2) into transactions.
 */
public class HarImporter extends AbstractSessionImporter implements SessionImporter {

    /** I/O and format errors leave undeclared, as IOException, like the JSON session importer. */
    @Override
    @SneakyThrows
    public Session importSession(File file, Session session) {
        JSONArray entries;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // Only log.entries is read; the rest of the archive is ignored.
            entries = new JSONObject(new JSONTokener(reader)).getJSONObject("log").getJSONArray("entries");
        } catch (JSONException e) {
            throw new IOException("无效的HTTP存档: " + e.getMessage(), e);
        }
        // Entries are added to the given session, or to a new one when it is null.
        Session result = session != null ? session : new Session();
        for (int i = 0; i < entries.length(); i++) {
            try {
                // The first bad entry stops the import; the message gives its 1-based index.
                result.addTransaction(readEntry(entries.getJSONObject(i)));
            } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
                throw new IOException("无效的HTTP存档条目 " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return result;
    }

    private static Transaction readEntry(JSONObject entry) throws URISyntaxException {
        JSONObject request = entry.getJSONObject("request");
        JSONObject response = entry.getJSONObject("response");
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        String httpVersion = request.optString("httpVersion", "HTTP/1.1");
        // An empty httpVersion counts as a missing one.
        if (httpVersion.isEmpty()) {
            httpVersion = "HTTP/1.1";
        }
        t.setMethod(request.optString("method", null));
        t.setProtocolVersion(httpVersion);
        setUrl(t, request.getString("url"));
        if (entry.has("serverIPAddress")) {
            // Brackets around IPv6 addresses are stripped before parsing.
            t.setRemoteAddress(parseAddress(entry.getString("serverIPAddress").replace("[", "").replace("]", "")));
        }
        if (entry.has("comment") && !entry.getString("comment").isEmpty()) {
            t.setNotes(entry.getString("comment"));
        }

        // HAR holds no raw request line, so it is rebuilt from method, file and version.
        HttpFields requestHeader = fields(httpVersion, t.getMethod() + " " + t.getFile() + " " + httpVersion, request.optJSONArray("headers"));
        t.setRequestHeader(requestHeader);
        JSONObject postData = request.optJSONObject("postData");
        if (postData != null && postData.has("text")) {
            t.setRequestBody(body(postData, requestHeader));
        }

        int status = response.optInt("status", 0);
        // A status of 0 or none means no response: header and body stay unset.
        if (status > 0) {
            String statusText = response.optString("statusText", "");
            HttpFields responseHeader = fields(httpVersion, httpVersion + " " + status + (statusText.isEmpty() ? "" : " " + statusText),
                    response.optJSONArray("headers"));
            t.setResponseHeader(responseHeader);
            JSONObject content = response.optJSONObject("content");
            if (content != null && content.has("text")) {
                t.setResponseBody(body(content, responseHeader));
            }
        }

        // HAR times are a start and the spans after it; the connect span includes TLS
        Date start = readSslTime(entry.getString("startedDateTime"));
        JSONObject timings = entry.optJSONObject("timings");
        long dns = timings != null ? timings.optLong("dns", -1) : -1;
        long connect = timings != null ? timings.optLong("connect", -1) : -1;
        long ssl = timings != null ? timings.optLong("ssl", -1) : -1;
        long blocked = timings != null ? timings.optLong("blocked", -1) : -1;
        t.setStartTime(start);
        if (dns >= 0) {
            t.setDnsDuration(dns);
        }
        if (connect >= 0) {
            // HAR connect includes ssl, so ssl is subtracted; e.g. connect 120 and ssl 80 give 40.
            t.setConnectDuration(ssl >= 0 ? Math.max(0, connect - ssl) : connect);
        }
        if (ssl >= 0) {
            t.setSslDuration(ssl);
        }
        // Phases are laid end to end from start, -1 counting as 0; e.g. blocked -1, dns 5, connect
        // 120, send 2 put request begin at +125 and request complete at +127.
        long at = start.getTime() + Math.max(blocked, 0) + Math.max(dns, 0) + Math.max(connect, 0);
        t.setRequestBeginTime(new Date(at));
        at += timings != null ? Math.max(timings.optLong("send", 0), 0) : 0;
        t.setRequestCompleteTime(new Date(at));
        at += timings != null ? Math.max(timings.optLong("wait", 0), 0) : 0;
        t.setResponseBeginTime(new Date(at));
        at += timings != null ? Math.max(timings.optLong("receive", 0), 0) : 0;
        t.setEndTime(new Date(at));
        return t;
    }

    private static HttpFields fields(String httpVersion, String firstLine, JSONArray headers) {
        // Only the exact text HTTP/2.0 gives HTTP/2 fields.
        HttpFields fields = "HTTP/2.0".equals(httpVersion) ? new Http2Fields() : new HttpFields();
        fields.setFirstLine(firstLine);
        if (headers != null) {
            for (int i = 0; i < headers.length(); i++) {
                JSONObject header = headers.getJSONObject(i);
                fields.addField(header.getString("name"), header.optString("value", ""));
            }
        }
        return fields;
    }

    private static byte[] body(JSONObject content, HttpFields header) {
        String text = content.getString("text");
        if ("base64".equals(content.optString("encoding"))) {
            // The MIME decoder accepts line breaks inside the base64 text.
            return Base64.getMimeDecoder().decode(text);
        }
        // A charset in the content's mimeType wins over the header's Content-Type.
        String charset = HeaderFormatter.getCharset(content.optString("mimeType", null));
        return HeaderFormatter.format(charset != null ? charset : HeaderFormatter.getCharset(HeaderFormatter.getContentType(header)), text);
    }
}
