package com.renleto.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.InputReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a Fiddler session archive (.saz): a zip holding raw/N_c.txt (the request as sent),
 * raw/N_s.txt (the response as received) and raw/N_m.xml (timers) for each session N.
 */
public class SessionSazImporter extends AbstractSessionImporter implements SessionImporter {
    private static final Logger logger = Logger.getLogger("com.renleto.export.SessionSazImporter");
    private static final Pattern ENTRY = Pattern.compile("raw/(\\d+)_([csm])\\.(txt|xml)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TIMER = Pattern.compile("(\\w+)=\"([^\"]+)\"");

    @Override
    public Session importSession(File file, Session session) throws IOException {
        Map<Integer, byte[][]> parts = new TreeMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                Matcher m = ENTRY.matcher(entry.getName().replace('\\', '/'));
                if (m.matches()) {
                    byte[][] part = parts.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new byte[3][]);
                    part["csm".indexOf(Character.toLowerCase(m.group(2).charAt(0)))] = zip.getInputStream(entry).readAllBytes();
                }
            }
        }
        Session result = session != null ? session : new Session();
        for (Map.Entry<Integer, byte[][]> entry : parts.entrySet()) {
            byte[][] part = entry.getValue();
            if (part[0] != null) {
                try {
                    result.addTransaction(readTransaction(part[0], part[1], part[2]));
                } catch (URISyntaxException | IllegalArgumentException e) {
                    throw new IOException("无效的Fiddler会话 " + entry.getKey() + ": " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    private static Transaction readTransaction(byte[] request, byte[] response, byte[] meta) throws IOException, URISyntaxException {
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        int split = headerEnd(request);
        HttpFields requestHeader = readHeader(request, split, true);
        t.setRequestHeader(requestHeader);
        t.setMethod(requestHeader.getRequestMethod());
        t.setProtocolVersion(requestHeader.getRequestProtocolVersion());
        String target = requestHeader.getRequestString();
        if ("CONNECT".equalsIgnoreCase(t.getMethod())) {
            URI uri = new URI("https://" + target);
            t.setProtocol("https");
            t.setHost(uri.getHost());
            t.setPort(uri.getPort());
            t.setFile("/");
            t.setTunnel(true);
        } else if (target.regionMatches(true, 0, "http://", 0, 7) || target.regionMatches(true, 0, "https://", 0, 8)) {
            setUrl(t, target);
        } else {
            // origin-form: the Host header names the server; Fiddler writes decrypted HTTPS this way,
            // so a Host without a port (-1, the scheme's default) is HTTPS too
            URI uri = new URI("http://" + requestHeader.getField("Host"));
            t.setProtocol(uri.getPort() == 443 || uri.getPort() == -1 ? "https" : "http");
            t.setHost(uri.getHost());
            t.setPort(uri.getPort());
            t.setFile(target);
        }
        if (split < request.length) {
            t.setRequestBody(Arrays.copyOfRange(request, split, request.length));
        }
        if (response != null && response.length > 0) {
            split = headerEnd(response);
            t.setResponseHeader(readHeader(response, split, false));
            if (split < response.length) {
                t.setResponseBody(Arrays.copyOfRange(response, split, response.length));
            }
        }
        if (meta != null) {
            readTimers(t, new String(meta, StandardCharsets.UTF_8));
        }
        return t;
    }

    private static void readTimers(Transaction t, String meta) {
        Matcher m = TIMER.matcher(meta);
        while (m.find()) {
            Date date;
            try {
                date = DateParser.parse(m.group(2));
            } catch (DateTimeParseException e) {
                continue;
            }
            switch (m.group(1)) {
                case "ClientConnected": t.setStartTime(date); break;
                case "ClientBeginRequest": t.setRequestBeginTime(date); break;
                case "ClientDoneRequest": t.setRequestCompleteTime(date); break;
                case "ServerBeginResponse": t.setResponseBeginTime(date); break;
                case "ClientDoneResponse": t.setEndTime(date); break;
                default: logger.finest("忽略计时器: " + m.group(1));
            }
        }
        if (t.getStartTime() == null) {
            t.setStartTime(t.getRequestBeginTime());
        }
    }

    private static HttpFields readHeader(byte[] data, int end, boolean request) throws IOException {
        try (InputReader reader = new InputReader(new ByteArrayInputStream(data, 0, end))) {
            HttpFields fields = new HttpFields();
            fields.read(reader, request);
            return fields;
        }
    }

    /** The offset just after the blank line that ends the header block, or the length. */
    private static int headerEnd(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                if (i + 1 < data.length && data[i + 1] == '\n') {
                    return i + 2;
                }
                if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
                    return i + 3;
                }
            }
        }
        return data.length;
    }
}
