/*
 * Reads a UTF-8 JSON file that holds a top-level array of transaction objects, and adds each one,
 * in file order, to a Session. importSession walks the outer array and hands each element to
 * readTransaction. readTransaction walks the element's keys and copies the recognised values into
 * a new Transaction through its setters. Nested objects such as times, ssl, request and response
 * are walked the same way, with header blocks built by readHttpFields and bodies by readBody. Keys
 * that are not recognised are logged as warnings and their values skipped, so the reader stays
 * lined up on the next key. Header containers are chosen from the protocol version already stored
 * on the transaction, so protocolVersion must come before request and response in each object for
 * HTTP/2 fields to be used.
 */
package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ExtendedJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Holds no instance fields, only the shared static logger. Every parse method expects the reader
 * to sit just before the value it consumes and leaves it just after that value's closing bracket
 * or brace.
 */
public final class SessionJsonImporter
        extends AbstractSessionImporter
        implements SessionImporter {

    /**
     * Shared by all instances and static helpers; it receives one warning per unrecognised key,
     * with the key's name in the message.
     */
    private static final Logger logger =
            Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");

    @Override
    @SneakyThrows
    public final Session importSession(File f, Session s) {
        // A null session means a fresh one is created; otherwise transactions go into the caller's
        // session, and that same object is returned.
        if (s == null) {
            s = new Session();
        }
        // try-with-resources closes the file stream on both normal return and exception; the
        // readers wrapped around it are not closed separately.
        try (FileInputStream in = new FileInputStream(f)) {
            // Bytes are decoded explicitly as UTF-8 rather than with the platform default charset.
            ExtendedJsonReader reader = new ExtendedJsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginArray();
            while (reader.hasNext()) {
                // Each transaction is added as soon as it is parsed, so if a later element fails,
                // the earlier ones are already in the passed session when the exception
                // propagates.
                s.addTransaction(readTransaction(reader));
            }
            reader.endArray();
            return s;
        }
    }

    /**
     * Builds one Transaction from the object at the reader's position. Keys may come in any order,
     * except that header parsing under request and response depends on protocolVersion being read
     * first. A key that appears twice simply overwrites the earlier value through its setter. The
     * nested objects are parsed inline here with the same branches as the separate read helpers
     * further down.
     */
    private Transaction readTransaction(ExtendedJsonReader reader) {
        reader.beginObject();
        Transaction t = new Transaction();
        // Reused by the nested loops; this works because each inner loop finishes its object
        // before the outer loop reads its next name.
        String key;
        while (reader.hasNext()) {
            key = reader.nextName();
            // status accepts an enum constant name, tried first with valueOf, or any text that
            // Transaction.parseStatus understands; JSON null clears the status.
            if ("status".equals(key)) {
                String val = reader.nextStringOrNull();
                if (val != null) {
                    try {
                        t.setStatus(ProxyEventStatus.valueOf(val));
                    } catch (IllegalArgumentException e) {
                        // not an enum constant name; try the transaction's own status parsing
                        try {
                            t.setStatus(Transaction.parseStatus(val));
                        } catch (IllegalArgumentException e2) {
                            // If both parsers reject the text, the first exception from valueOf is
                            // rethrown, so the caller sees the enum lookup failure and the
                            // parseStatus failure is dropped.
                            throw e;
                        }
                    }
                } else {
                    t.setStatus(null);
                }
            } else if ("method".equals(key)) {
                t.setMethod(reader.nextStringOrNull());
            } else if ("protocolVersion".equals(key)) {
                t.setProtocolVersion(reader.nextStringOrNull());
            } else if ("scheme".equals(key)) {
                // The JSON key scheme maps onto the transaction's protocol property, not onto
                // protocolVersion.
                t.setProtocol(reader.nextStringOrNull());
            } else if ("host".equals(key)) {
                t.setHost(reader.nextStringOrNull());
            } else if ("port".equals(key)) {
                t.setPort(reader.nextInt(-1));
            } else if ("actualPort".equals(key)) {
                t.setActualPort(reader.nextInt());
            } else if ("path".equals(key)) {
                t.setPath(reader.nextStringOrNull());
            } else if ("query".equals(key)) {
                t.setQuery(reader.nextStringOrNull());
            } else if ("remoteAddress".equals(key)) {
                // Both addresses arrive as strings and are converted by parseAddress before being
                // stored.
                t.setRemoteAddress(parseAddress(reader.nextStringOrNull()));
            } else if ("clientAddress".equals(key)) {
                t.setClientAddress(parseAddress(reader.nextStringOrNull()));
            } else if ("times".equals(key)) {
                // Timestamps for the phases of the exchange, each converted by readSslTime;
                // unrecognised phase names are logged and skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if ("start".equals(key)) {
                        t.setStartTime(readSslTime(reader.nextStringOrNull()));
                    } else if ("requestBegin".equals(key)) {
                        t.setRequestBeginTime(readSslTime(reader.nextStringOrNull()));
                    } else if ("requestComplete".equals(key)) {
                        t.setRequestCompleteTime(readSslTime(reader.nextStringOrNull()));
                    } else if ("responseBegin".equals(key)) {
                        t.setResponseBeginTime(readSslTime(reader.nextStringOrNull()));
                    } else if ("end".equals(key)) {
                        t.setEndTime(readSslTime(reader.nextStringOrNull()));
                    } else {
                        logger.warning("忽略时间键: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("durations".equals(key)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    // These four summary durations are consumed silently, without the warning that
                    // unknown keys get; only dns, connect and ssl are stored.
                    if ("total".equals(key) || "request".equals(key) || "response".equals(key) || "latency".equals(key)) {
                        reader.skipValue();
                        continue;
                    } else if ("dns".equals(key)) {
                        t.setDnsDuration(reader.nextDuration());
                    } else if ("connect".equals(key)) {
                        t.setConnectDuration(reader.nextDuration());
                    } else if ("ssl".equals(key)) {
                        t.setSslDuration(reader.nextDuration());
                    } else if ("end".equals(key)) {
                        // An end entry here sets the same end time as times.end, so whichever of
                        // the two appears later in the object wins.
                        t.setEndTime(readSslTime(reader.nextStringOrNull()));
                    } else {
                        logger.warning("忽略持续时间键: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("speeds".equals(key)) {
                // speeds is consumed and discarded without a warning, and totalSize below is
                // treated the same way.
                reader.skipValue();
            } else if ("totalSize".equals(key)) {
                reader.skipValue();
            } else if ("ssl".equals(key)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if ("protocol".equals(key)) {
                        t.setSslProtocol(reader.nextStringOrNull());
                    } else if ("cipherSuite".equals(key)) {
                        t.setCipherSuite(reader.nextStringOrNull());
                    } else {
                        logger.warning("忽略SSL键: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("alpn".equals(key)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if ("protocol".equals(key)) {
                        t.setAlpnProtocol(reader.nextStringOrNull());
                    } else {
                        logger.warning("忽略ALPN键: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("request".equals(key)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    // Header and handshake sizes are read as int and body size as long, so a body
                    // size above the int range is still kept.
                    if ("sizes".equals(key)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if ("headers".equals(key)) {
                                t.setRequestHeaderSize(reader.nextInt());
                            } else if ("body".equals(key)) {
                                t.setRequestSize(reader.nextLong());
                            } else if ("handshake".equals(key)) {
                                t.setRequestHandshakeSize(reader.nextInt());
                            } else {
                                logger.warning("忽略请求大小键: " + key);
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if ("mimeType".equals(key) || "charset".equals(key) || "contentEncoding".equals(key)) {
                        reader.skipValue();
                    } else if ("header".equals(key)) {
                        // The container type depends on the protocol version stored so far. For
                        // example, with protocolVersion "HTTP/2.0" read earlier an Http2Fields is
                        // built, but if request comes before protocolVersion in the object a plain
                        // HttpFields is used.
                        t.setRequestHeader(readHttpFields(reader, t.getProtocolVersion()));
                    } else if ("body".equals(key)) {
                        // readBody returns the bytes and the decoded flag together, and both are
                        // stored on the transaction unchanged.
                        DecodedBody db = readBody(reader);
                        t.setRequestBody(db.body);
                        t.setRequestBodyDecoded(db.decoded);
                    } else {
                        logger.warning("忽略请求键: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("response".equals(key)) {
                reader.beginObject();
                while (reader.hasNext()) {
                    key = reader.nextName();
                    if ("sizes".equals(key)) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            key = reader.nextName();
                            if ("headers".equals(key)) {
                                t.setResponseHeaderSize(reader.nextInt());
                            } else if ("body".equals(key)) {
                                t.setResponseSize(reader.nextLong());
                            } else if ("handshake".equals(key)) {
                                t.setResponseHandshakeSize(reader.nextInt());
                            } else {
                                logger.warning("忽略响应大小键: " + key);
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else if ("status".equals(key) || "mimeType".equals(key)
                            || "charset".equals(key) || "contentEncoding".equals(key)) {
                        reader.skipValue();
                    } else if ("header".equals(key)) {
                        t.setResponseHeader(readHttpFields(reader, t.getProtocolVersion()));
                    } else if ("body".equals(key)) {
                        DecodedBody db = readBody(reader);
                        t.setResponseBody(db.body);
                        t.setResponseBodyDecoded(db.decoded);
                    } else {
                        logger.warning("Ignoring response key: " + key);
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if ("tunnel".equals(key)) {
                // tunnel, keptAlive and webSocket are read with nextBoolean, not with a
                // null-tolerant variant like the string fields.
                t.setTunnel(reader.nextBoolean());
            } else if ("keptAlive".equals(key)) {
                t.setKeptAlive(reader.nextBoolean());
            } else if ("webSocket".equals(key)) {
                t.setWebSocket(reader.nextBoolean());
            } else if ("notes".equals(key)) {
                t.setNotes(reader.nextString());
            } else if ("exception".equals(key)) {
                // The exception is rebuilt as a ProxyException carrying only the message text,
                // because the JSON holds a plain string for it.
                t.setException(new ProxyException(reader.nextString()));
            } else {
                // An unknown top-level key has its whole value skipped, nested objects included,
                // so the next nextName call lands on a real key.
                logger.warning("忽略事务键: " + key);
                reader.skipValue();
            }
        }
        // Consumes the closing brace, so the array loop in importSession sees either the next
        // element or the end of the array.
        reader.endObject();
        return t;
    }

    /**
     * Reads a times object, not an HTTP header: each phase timestamp is converted by readSslTime
     * and stored on tx, matching the inline times branch of readTransaction. The Fields overload
     * below is the one used for header lines, and the argument type decides which of the two is
     * called.
     */
    private void readHeader(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("start".equals(key)) {
                tx.setStartTime(readSslTime(reader.nextStringOrNull()));
            } else if ("requestBegin".equals(key)) {
                tx.setRequestBeginTime(readSslTime(reader.nextStringOrNull()));
            } else if ("requestComplete".equals(key)) {
                tx.setRequestCompleteTime(readSslTime(reader.nextStringOrNull()));
            } else if ("responseBegin".equals(key)) {
                tx.setResponseBeginTime(readSslTime(reader.nextStringOrNull()));
            } else if ("end".equals(key)) {
                tx.setEndTime(readSslTime(reader.nextStringOrNull()));
            } else {
                logger.warning("忽略时间键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads a durations object into tx with the same branches as readTransaction. dns, connect and
     * ssl are stored, the four summary keys are skipped silently, end sets the end time, and other
     * keys are logged.
     */
    private void readDurations(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("total".equals(key) || "request".equals(key) || "response".equals(key) || "latency".equals(key)) {
                reader.skipValue();
                continue;
            } else if ("dns".equals(key)) {
                tx.setDnsDuration(reader.nextDuration());
            } else if ("connect".equals(key)) {
                tx.setConnectDuration(reader.nextDuration());
            } else if ("ssl".equals(key)) {
                tx.setSslDuration(reader.nextDuration());
            } else if ("end".equals(key)) {
                tx.setEndTime(readSslTime(reader.nextStringOrNull()));
            } else {
                logger.warning("忽略持续时间键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads an ssl object; only protocol and cipherSuite are stored, and other keys are logged and
     * skipped.
     */
    private static void readSsl(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("protocol".equals(key)) {
                tx.setSslProtocol(reader.nextStringOrNull());
            } else if ("cipherSuite".equals(key)) {
                tx.setCipherSuite(reader.nextStringOrNull());
            } else {
                logger.warning("忽略SSL键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads an alpn object, whose only recognised key is protocol.
     */
    private static void readAlpn(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("protocol".equals(key)) {
                tx.setAlpnProtocol(reader.nextStringOrNull());
            } else {
                logger.warning("忽略ALPN键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads a request object into tx and passes sizes to readRequestSizes. Like the inline branch,
     * it picks the header container from the protocol version already on tx, so protocolVersion
     * must have been set before this runs.
     */
    private void readRequest(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("sizes".equals(key)) {
                readRequestSizes(reader, tx);
            } else if ("mimeType".equals(key) || "charset".equals(key) || "contentEncoding".equals(key)) {
                reader.skipValue();
            } else if ("header".equals(key)) {
                tx.setRequestHeader(readHttpFields(reader, tx.getProtocolVersion()));
            } else if ("body".equals(key)) {
                DecodedBody db = readBody(reader);
                tx.setRequestBody(db.body);
                tx.setRequestBodyDecoded(db.decoded);
            } else {
                logger.warning("忽略请求键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads request sizes: headers and handshake as int, body as long.
     */
    private static void readRequestSizes(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("headers".equals(key)) {
                tx.setRequestHeaderSize(reader.nextInt());
            } else if ("body".equals(key)) {
                tx.setRequestSize(reader.nextLong());
            } else if ("handshake".equals(key)) {
                tx.setRequestHandshakeSize(reader.nextInt());
            } else {
                logger.warning("忽略请求大小键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads a response object into tx and passes sizes to readResponseSizes. The status key here
     * is skipped, and the header container depends on the protocol version already on tx.
     */
    private void readResponse(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("sizes".equals(key)) {
                readResponseSizes(reader, tx);
            } else if ("status".equals(key) || "mimeType".equals(key)
                    || "charset".equals(key) || "contentEncoding".equals(key)) {
                reader.skipValue();
            } else if ("header".equals(key)) {
                tx.setResponseHeader(readHttpFields(reader, tx.getProtocolVersion()));
            } else if ("body".equals(key)) {
                DecodedBody db = readBody(reader);
                tx.setResponseBody(db.body);
                tx.setResponseBodyDecoded(db.decoded);
            } else {
                logger.warning("Ignoring response key: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Reads response sizes, with the same key-to-type mapping as readRequestSizes.
     */
    private static void readResponseSizes(ExtendedJsonReader reader, Transaction tx) {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("headers".equals(key)) {
                tx.setResponseHeaderSize(reader.nextInt());
            } else if ("body".equals(key)) {
                tx.setResponseSize(reader.nextLong());
            } else if ("handshake".equals(key)) {
                tx.setResponseHandshakeSize(reader.nextInt());
            } else {
                logger.warning("忽略响应大小键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Builds the header container for one message. Only the exact string "HTTP/2.0" selects
     * Http2Fields; any other value, including null or "HTTP/2", gives a plain HttpFields.
     */
    private HttpFields readHttpFields(ExtendedJsonReader reader, String httpVersion) {
        HttpFields h;
        if ("HTTP/2.0".equals(httpVersion)) {
            h = new Http2Fields();
        } else {
            h = new HttpFields();
        }
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("firstLine".equals(key)) {
                h.setFirstLine(reader.nextStringOrNull());
            } else if ("headers".equals(key)) {
                // headers is an array of name/value objects; each element is read by the Fields
                // overload of readHeader and added in array order.
                reader.beginArray();
                while (reader.hasNext()) {
                    readHeader(reader, h);
                }
                reader.endArray();
            } else {
                logger.warning("忽略标头键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
        return h;
    }

    /**
     * Reads one header line object. Name and value are collected first and added only after the
     * closing brace, so their order inside the object does not matter.
     */
    private static void readHeader(ExtendedJsonReader reader, Fields header) {
        String name = null;
        String value = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("name".equals(key)) {
                name = reader.nextStringOrNull();
            } else if ("value".equals(key)) {
                value = reader.nextStringOrNull();
            } else {
                logger.warning("忽略标头行键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
        // A line without a name, missing or JSON null, is dropped; a line with a name but no value
        // is still added with a null value.
        if (name != null) {
            header.addField(name, value);
        }
    }

    /**
     * Collects all body keys before deciding, so their order in the object does not matter. text
     * takes priority over encoding. For example,
     * {"encoding":"base64","encoded":"aGk=","text":"hi"} takes the text branch, and encoding and
     * encoded are ignored.
     */
    private static DecodedBody readBody(ExtendedJsonReader reader) {
        String text = null;
        String charset = null;
        String encoding = null;
        String encoded = null;
        boolean decoded = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("text".equals(key)) {
                text = reader.nextStringOrNull();
            } else if ("charset".equals(key)) {
                charset = reader.nextStringOrNull();
            } else if ("encoding".equals(key)) {
                encoding = reader.nextStringOrNull();
            } else if ("encoded".equals(key)) {
                encoded = reader.nextStringOrNull();
            } else if ("decoded".equals(key)) {
                decoded = reader.nextBoolean();
            } else {
                logger.warning("忽略标头键: " + key);
                reader.skipValue();
            }
        }
        reader.endObject();
        if (text != null) {
            // Text bodies go through HeaderFormatter.format together with the charset, which is
            // null if the object had no charset key.
            return new DecodedBody(HeaderFormatter.format(charset, text), decoded);
        }
        if (encoding != null) {
            if ("base64".equals(encoding)) {
                // Only base64 is handled; for example, encoded "aGk=" becomes the two bytes 0x68
                // 0x69. Base64.getDecoder() is the basic decoder, which throws
                // IllegalArgumentException on characters outside the base64 alphabet, line breaks
                // included.
                return new DecodedBody(Base64.getDecoder().decode(encoded), decoded);
            }
            // Any other encoding name aborts the whole import with IllegalStateException instead
            // of storing data that cannot be decoded.
            throw new IllegalStateException("不支持的正文编码: " + encoding);
        }
        // Neither "text" nor "encoding": no body (callers read db.body, so never return null).
        return new DecodedBody(null, decoded);
    }
}
