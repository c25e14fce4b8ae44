package com.renleto.export;

import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;

import java.io.IOException;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XML summary of the transactions: one element per transaction whose attributes give its
 * URL, status, type, times and sizes, without headers or bodies.
 */
public class XmlSummaryExporter extends SessionExporter {

    @Override
    public String getExtension() {
        return "chlsx";
    }

    @Override
    public String getDescription() {
        return "XML摘要文件";
    }

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        List<Transaction> transactions = new ArrayList<>(collector.getTransactions());
        transactions.sort(new TransactionStartComparator());
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeCharacters("\n");
            w.writeStartElement("charles-summary");
            w.writeCharacters("\n");
            for (Transaction t : transactions) {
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
            w.writeEndElement();
            w.writeCharacters("\n");
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void attribute(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value != null) {
            w.writeAttribute(name, value);
        }
    }
}
