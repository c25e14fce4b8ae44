package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.time.ZoneId;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML summary of the transactions: one element per transaction whose attributes give its
 * URL, status, type, times and sizes, without headers or bodies.
 */
public class XmlSummaryExporter extends AbstractXmlExporter {

    public XmlSummaryExporter() {
        super("summary", null);
    }

    @Override
    public String getDescription() {
        return "XML摘要文件";
    }

    @Override
    protected void writeTransaction(XMLStreamWriter w, Transaction t) throws XMLStreamException {
        w.writeEmptyElement("transaction");
        attribute(w, "url", HarExporter.url(t));
        attribute(w, "status", t.getStatus() != null ? t.getStatus().name() : null);
        attribute(w, "method", t.getMethod());
        attribute(w, "protocolVersion", t.getProtocolVersion());
        attribute(w, "responseCode", t.getResponseHeader() != null ? String.valueOf(t.getResponseStatus()) : null);
        attribute(w, "contentType", HeaderFormatter.getContentType(t.getResponseHeader()));
        attribute(w, "startTime", t.getStartTime() != null ? DateParser.format(t.getStartTime(), ZoneId.systemDefault()) : null);
        attribute(w, "duration", t.getStartTime() != null && t.getEndTime() != null
                ? String.valueOf(t.getEndTime().getTime() - t.getStartTime().getTime()) : null);
        attribute(w, "requestSize", String.valueOf(t.getRequestSize()));
        attribute(w, "responseSize", String.valueOf(t.getResponseSize()));
        w.writeCharacters("\n");
    }

    private static void attribute(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value != null) {
            w.writeAttribute(name, value);
        }
    }
}
