package com.renleto.export;

import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** The XML formats: one root element holding an element per transaction, in start order. */
abstract class AbstractXmlExporter extends SessionExporter {
    private final String root;
    private final String version;

    /** version: the root's version attribute, or null for none. */
    AbstractXmlExporter(String root, String version) {
        this.root = root;
        this.version = version;
    }

    @Override
    public String getExtension() {
        // Every XML format shares this extension.
        return "chlsx";
    }

    /** Writes the element of one transaction, followed by a line break. */
    protected abstract void writeTransaction(XMLStreamWriter w, Transaction t) throws XMLStreamException;

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        // Sorted on a copy, so the collector's own list keeps its order.
        List<Transaction> transactions = new ArrayList<>(collector.getTransactions());
        transactions.sort(new TransactionStartComparator());
        try {
            // The writer is never closed, so out stays open for the caller; flush pushes the
            // buffered XML into it.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            // The encoding declared here must match the writer's UTF-8.
            w.writeStartDocument("UTF-8", "1.0");
            w.writeCharacters("\n");
            w.writeStartElement(root);
            if (version != null) {
                w.writeAttribute("version", version);
            }
            w.writeCharacters("\n");
            for (Transaction t : transactions) {
                writeTransaction(w, t);
            }
            w.writeEndElement();
            w.writeCharacters("\n");
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            // Stream errors leave as IOException so export keeps its signature.
            throw new IOException(e.getMessage(), e);
        }
    }
}
