package com.renleto.export;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.net.InetAddress;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the transactions as plain XML: one {@code <transaction>} per exchange with its fields,
 * headers and bodies (text, or base64 when the body is not plain UTF-8 text).
 */
public class XmlSessionExporter extends AbstractXmlExporter {
    static final String VERSION = "1.0";

    public XmlSessionExporter() {
        super("session", VERSION);
    }

    @Override
    public String getDescription() {
        return "XML会话文件";
    }

    @Override
    protected void writeTransaction(XMLStreamWriter w, Transaction t) throws XMLStreamException {
        w.writeStartElement("transaction");
        text(w, "status", t.getStatus() != null ? t.getStatus().name() : null);
        text(w, "method", t.getMethod());
        text(w, "protocolVersion", t.getProtocolVersion());
        text(w, "protocol", t.getProtocol());
        text(w, "host", t.getHost());
        text(w, "port", t.getPort() != -1 ? String.valueOf(t.getPort()) : null);
        text(w, "file", t.getFile());
        text(w, "remoteAddress", address(t.getRemoteAddress()));
        text(w, "clientAddress", address(t.getClientAddress()));
        text(w, "startTime", date(t.getStartTime()));
        text(w, "requestBeginTime", date(t.getRequestBeginTime()));
        text(w, "requestCompleteTime", date(t.getRequestCompleteTime()));
        text(w, "responseBeginTime", date(t.getResponseBeginTime()));
        text(w, "endTime", date(t.getEndTime()));
        text(w, "dnsDuration", number(t.getDnsDuration()));
        text(w, "connectDuration", number(t.getConnectDuration()));
        text(w, "sslDuration", number(t.getSslDuration()));
        text(w, "sslProtocol", t.getSslProtocol());
        text(w, "cipherSuite", t.getCipherSuite());
        text(w, "alpnProtocol", t.getAlpnProtocol());
        text(w, "notes", t.getNotes());
        text(w, "exception", t.getException() != null ? t.getException().getMessage() : null);
        writeMessage(w, "request", t.getRequestHeader(), t.getRequestBody(), t.isRequestBodyDecoded());
        writeMessage(w, "response", t.getResponseHeader(), t.getResponseBody(), t.isResponseBodyDecoded());
        w.writeEndElement();
        w.writeCharacters("\n");
    }

    private static void writeMessage(XMLStreamWriter w, String name, Fields header, byte[] body, boolean decoded)
            throws XMLStreamException {
        if (header == null && body == null) {
            return;
        }
        w.writeStartElement(name);
        if (header != null) {
            w.writeStartElement("header");
            if (header instanceof HttpFields && ((HttpFields) header).getFirstLine() != null) {
                text(w, "firstLine", ((HttpFields) header).getFirstLine());
            }
            for (int i = 0; i < header.getFieldCount(); i++) {
                w.writeStartElement("field");
                w.writeAttribute("name", header.getFieldName(i));
                w.writeCharacters(header.getFieldValue(i) != null ? header.getFieldValue(i) : "");
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        if (body != null) {
            w.writeStartElement("body");
            if (decoded) {
                w.writeAttribute("decoded", "true");
            }
            String text = bodyText(body, null, false);
            if (text != null) {
                w.writeCharacters(text);
            } else {
                w.writeAttribute("encoding", "base64");
                w.writeCharacters(Base64.getEncoder().encodeToString(body));
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static void text(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value != null) {
            w.writeStartElement(name);
            w.writeCharacters(value);
            w.writeEndElement();
        }
    }

    private static String address(InetAddress address) {
        return address != null ? address.getHostAddress() : null;
    }

    private static String date(Date date) {
        return date != null ? DateParser.format(date, ZoneId.systemDefault()) : null;
    }

    private static String number(Long value) {
        return value != null ? value.toString() : null;
    }
}
