package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.SyntaxTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * An XML body as indented, highlighted text; text that is not well-formed is shown as it is.
 */
public class XMLTextViewer extends SyntaxTextViewer {

    public XMLTextViewer() {
        super("text/xml");
    }

    @Override
    public String getTitle() {
        return "XML 文本";
    }

    @Override
    public int getPosition() {
        return 12;
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.XML;
    }

    /**
     * Accepts text/xml, application/xml and any "+xml" type such as image/svg+xml; a null type is
     * false. XMLTreeViewer uses the same test.
     */
    static boolean isXml(Transaction transaction, int type) {
        String mime = ViewerUtils.getContentType(transaction, type);
        return mime != null && (mime.equals("text/xml") || mime.equals("application/xml") || mime.endsWith("+xml"));
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return isXml(transaction, type) && hasBody(transaction, type);
    }

    @Override
    protected String format(String text) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty string allows no protocol, so formatting reads no external DTD or
            // stylesheet.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            // A factory that does not know this attribute throws IllegalArgumentException; it is
            // caught below and the text is shown unformatted.
            factory.setAttribute("indent-number", 2);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The declaration is kept only when the body had one, so formatting never adds one.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, text.trim().startsWith("<?xml") ? "no" : "yes");
            StringWriter out = new StringWriter();
            // The input is trimmed because whitespace before an XML declaration is not
            // well-formed.
            transformer.transform(new StreamSource(new StringReader(text.trim())), new StreamResult(out));
            // Drops blank and whitespace-only lines that indenting can leave where the input had
            // whitespace between elements.
            return out.toString().replaceAll("(?m)^[ \t]*\r?\n", "");
        } catch (TransformerException | IllegalArgumentException e) {
            // The original, untrimmed text is returned.
            return text;
        }
    }
}
