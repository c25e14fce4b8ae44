package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Edits an XML body as text; a text that is not well-formed is refused unless forced. */
public final class XMLBodyEditor extends TextBodyEditor {
    @Override
    public String getTitle() {
        return "XML 文本";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.XML;
    }

    @Override
    protected boolean accepts(Transaction transaction, int type) {
        return isXml(transaction, type);
    }

    static boolean isXml(Transaction transaction, int type) {
        String contentType = ViewerUtils.getContentType(transaction, type);
        // Any content type containing "xml" counts, e.g. "application/xml" or
        // "application/soap+xml".
        return contentType != null && contentType.contains("xml");
    }

    @Override
    protected String check(String text) {
        return wellFormed(text);
    }

    static String wellFormed(String text) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // External DTDs and entities are not loaded, so checking never reads files or URLs
            // named in the text.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // DefaultHandler ignores the content, so the parse only proves the text well-formed.
            factory.newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler());
            return null;
        } catch (SAXParseException e) {
            // The parser's line and column are included so the fault can be found in the text.
            return "XML 格式不正确 (行 " + e.getLineNumber() + ", 列 " + e.getColumnNumber() + "): " + e.getMessage();
        } catch (Exception e) {
            return "XML 格式不正确: " + e.getMessage();
        }
    }
}
