package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Edits an XML body as a tree of elements, attributes and text: attribute values and text are
 * edited in place (F2 or a triple click), and the document is written back when one changed.
 */
public final class XMLTreeBodyEditor extends AbstractTransactionViewer {
    private final JTree tree = new JTree(new DefaultTreeModel(null));
    private Transaction transaction;
    private int type;
    private Document document;
    private boolean declaration, changed;

    /** A DOM node shown as its name, or name and value; editing replaces the value. */
    private static final class XmlNode extends DefaultMutableTreeNode {
        XmlNode(Node node) {
            super(node);
        }

        Node node() {
            return (Node) getUserObject();
        }

        @Override
        public String toString() {
            Node n = node();
            if (n instanceof Attr) {
                return "@" + n.getNodeName() + " = " + n.getNodeValue();
            }
            // Text and CDATA are shown trimmed. The node's value itself is not changed.
            return n.getNodeType() == Node.ELEMENT_NODE ? "<" + n.getNodeName() + ">" : n.getNodeValue().trim();
        }
    }

    public XMLTreeBodyEditor() {
        tree.setEditable(true);
        tree.setModel(new DefaultTreeModel(null) {
            @Override
            public boolean isLeaf(Object node) {
                return ((DefaultMutableTreeNode) node).getChildCount() == 0;
            }

            @Override
            public void valueForPathChanged(TreePath path, Object value) {
                XmlNode node = (XmlNode) path.getLastPathComponent();
                String text = String.valueOf(value);
                if (node.node() instanceof Attr) {
                    // "@name = value" as shown, or just the new value
                    String prefix = "@" + node.node().getNodeName() + " = ";
                    node.node().setNodeValue(text.startsWith(prefix) ? text.substring(prefix.length()) : text);
                } else if (node.node().getNodeType() != Node.ELEMENT_NODE) {
                    node.node().setNodeValue(text);
                }
                changed = true;
                // Repaints the row from the DOM through toString, so the shown text is the stored
                // value.
                nodeChanged(node);
            }
        });
    }

    @Override
    public String getTitle() {
        return "XML";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.XML;
    }

    @Override
    public boolean isEditable(Transaction transaction, int type) {
        return true;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // Also needs a body, since an empty one has no document to parse.
        return XMLBodyEditor.isXml(transaction, type) && hasBody(transaction, type);
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        // Cleared first, so a parse failure leaves nothing to commit, even if an earlier
        // transaction was loaded.
        this.transaction = null;
        String text = getBodyText(transaction, type);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External DTDs and entities are not loaded, and entity references stay as nodes
            // instead of being expanded.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            return createErrorPanel(transaction, type, e);
        }
        this.transaction = transaction;
        this.type = type;
        // The declaration is written back only if the original text began with one.
        declaration = text.trim().startsWith("<?xml");
        changed = false;
        XmlNode root = build(document.getDocumentElement());
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        // getRowCount grows as rows expand, so nested levels open too, up to the first 200 rows.
        for (int i = 0; i < tree.getRowCount() && i < 200; i++) {
            tree.expandRow(i);
        }
        return new ViewerPanel(tree);
    }

    private static XmlNode build(Node node) {
        XmlNode treeNode = new XmlNode(node);
        NamedNodeMap attributes = node.getAttributes();
        // Attributes are listed before child elements and text.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            treeNode.add(new XmlNode(attributes.item(i)));
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                treeNode.add(build(child));
            } else if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) && !child.getNodeValue().trim().isEmpty()) {
                treeNode.add(new XmlNode(child));
            }
        }
        return treeNode;
    }

    @Override
    public boolean commitChanges(boolean force) {
        // An open cell edit is committed first, so it reaches the DOM before the document is
        // written.
        if (tree.isEditing()) {
            tree.stopEditing();
        }
        if (transaction == null || !changed) {
            return true;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            StringWriter out = new StringWriter();
            // The whole document is written, so nodes the tree does not show, such as comments,
            // are kept.
            transformer.transform(new DOMSource(document), new StreamResult(out));
            setBodyText(transaction, type, out.toString());
        } catch (Exception e) {
            // On failure, changed stays true, so the edit is still pending.
            return false;
        }
        changed = false;
        return true;
    }

    @Override
    public void reset() {
        // The document is dropped with the transaction, so commitChanges does nothing until the
        // next load.
        transaction = null;
        document = null;
        ((DefaultTreeModel) tree.getModel()).setRoot(null);
    }
}
