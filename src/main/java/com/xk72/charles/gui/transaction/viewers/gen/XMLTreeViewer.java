package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML body as a tree of elements; attributes and text are rows under their element, and an
 * element holding only text shows it as its value.
 */
public class XMLTreeViewer extends AbstractTransactionViewer {

    @Override
    public String getTitle() {
        return "XML";
    }

    @Override
    public int getPosition() {
        return 12;
    }

    @Override
    public int getSearchPriority() {
        // Higher than the default of 50 in AbstractTransactionViewer.
        return 60;
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.XML;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        return XMLTextViewer.isXml(transaction, type) && hasBody(transaction, type);
    }

    /** The tree of an XML text; external entities are not read. */
    public static DefaultTreeTableNode parse(String text) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Any DOCTYPE fails the parse with SAXException, so no entity, internal or external, is
        // expanded. Such a body gets the error panel.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Trimmed because text before an XML declaration fails the parse.
        Element element = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.trim()))).getDocumentElement();
        // A "Root" node holds the document element because the tree hides its root.
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        root.add(toNode(element));
        return root;
    }

    private static DefaultTreeTableNode toNode(Element element) {
        DefaultTreeTableNode node = new DefaultTreeTableNode(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            node.add(new DefaultTreeTableNode("@" + a.getNodeName(), a.getNodeValue()));
        }
        NodeList children = element.getChildNodes();
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                hasElements = true;
                node.add(toNode((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Whitespace-only text is dropped, and kept text is trimmed.
                String t = child.getNodeValue().trim();
                if (!t.isEmpty()) {
                    text.append(t);
                    // A "#text" row appears only for an element with attributes or element
                    // descendants. The descendant check also covers child elements that come after
                    // this text, so text before the first child element still gets a row.
                    if (hasElements || attributes.getLength() > 0 || element.getElementsByTagName("*").getLength() > 0) {
                        node.add(new DefaultTreeTableNode("#text", t));
                    }
                }
            }
        }
        // Here the pieces are joined with no separator: "<a>x<!--c-->y</a>" shows the value "xy".
        // When this condition fails, the text is used only as rows.
        if (!hasElements && attributes.getLength() == 0 && text.length() > 0) {
            node.setValue(text.toString());
        }
        return node;
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        String text = getBodyText(transaction, type);
        if (text == null) {
            return null;
        }
        DefaultTreeTableNode root;
        try {
            root = parse(text);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            // A parse error is shown as a message in place of the tree.
            return createErrorPanel("无效的 XML: " + e.getMessage());
        }
        DefaultTreeTableModel model = new DefaultTreeTableModel(root);
        model.addColumn("名称");
        model.addColumn("值");
        JTreeTable treeTable = new JTreeTable(model);
        // Hides the "Root" holder so the document element is the first row.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        configureTable(treeTable);
        TreePathUtils.expand(treeTable.getTree(), true, 3);
        return new ViewerPanel(treeTable);
    }
}
