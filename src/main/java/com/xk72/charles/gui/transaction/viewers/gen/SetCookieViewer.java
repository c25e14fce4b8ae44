/*
 * Lists the cookies set by a message's Set-Cookie headers in a tree table under a hidden root.
 * createViewerComponent parses every Set-Cookie header through SetCookie, and buildCookieTree
 * splits the cookies into those with a max age or expiry and the rest. Each group becomes a
 * top-level node only when it is non-empty. addCookies gives each cookie a node carrying its
 * value, with child rows for its non-null attributes and a nested node for extra attributes.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.NameValue;
import com.xk72.charles.lib.cookies.NameValueList;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class SetCookieViewer extends AbstractTransactionViewer
{
    protected JTreeTable treeTable;

    public SetCookieViewer()
    {
    }

    @Override
    public final String getTitle()
    {
        return "Set Cookie";
    }

    @Override
    public final int getPosition()
    {
        return 4;
    }

    @Override
    public final int getSearchPriority()
    {

        return 70;
    }

    @Override
    public final boolean isViewable(Transaction transaction, int index)
    {
        Fields responseHeaders;
        // Null headers, or headers without any Set-Cookie field, hide this viewer.
        if ((responseHeaders = ViewerUtils.getHeaders(transaction, index)) != null)
        {
            if (responseHeaders.getField("Set-Cookie") != null)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int index)
    {
        List<SetCookie> cookies = SetCookie.parseSetCookieHeaders(ViewerUtils.getHeaders(transaction, index));
        // buildCookieTree returns the finished tree table model, typed as TreeTableCell, which
        // goes straight into the JTreeTable constructor.
        TreeTableCell rootNode = buildCookieTree(cookies);
        
        treeTable = new JTreeTable(rootNode);
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setTableHeader(null);
        configureTable(treeTable);
        TreePathUtils.expandAll(treeTable.getTree(), true);
        return new ViewerPanel(treeTable);
    }

    /**
     * Builds a fresh root and model on every call and returns the model, not the root node.
     */
    protected TreeTableCell buildCookieTree(List<SetCookie> cookies)
    {
        // from collects cookies with a max age or an expiry and till collects the rest; each list
        // keeps the order in which the cookies were parsed.
        List from = new ArrayList();
        List till = new ArrayList();
        for (java.util.Iterator it = cookies.iterator(); it.hasNext(); )
        {
            SetCookie cookie = (SetCookie)it.next();
            // Cookies without max age and expiry are session cookies
            if (cookie.getMaxAge() != null || cookie.getExpires() != null)
                from.add(cookie);
            else
                till.add(cookie);
        }

        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        // An empty group adds no node, so a response with only session cookies shows a single
        // top-level group.
        if (!from.isEmpty())
        {
            DefaultTreeTableNode fromNode = new DefaultTreeTableNode("Permanent Cookies");
            addCookies(fromNode, from);
            root.add(fromNode);
        }
        if (!till.isEmpty())
        {
            DefaultTreeTableNode tillNode = new DefaultTreeTableNode("\u4F1A\u8BDDCookies");
            addCookies(tillNode, till);
            root.add(tillNode);
        }
        DefaultTreeTableModel model = new DefaultTreeTableModel(root);
        model.addColumn("名称");
        model.addColumn("值");
        return model;
    }

    protected void configureTable(JTreeTable treeTable)
    {
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        // The mouse listener is attached before the base configuration runs, once for each new
        // tree table built by createViewerComponent.
        super.configureTable(treeTable);
    }

    private void addCookies(DefaultTreeTableNode rootNode, List<SetCookie> cookies)
    {
       
        for (java.util.Iterator it = cookies.iterator(); it.hasNext(); ) {
        	SetCookie cookie = (SetCookie)it.next();
            DefaultTreeTableNode cookieNode;
            // The cookie name labels the node and its value fills the second column; attribute
            // rows follow in a fixed order: expiry, max age, domain, path, flags, comment.
            addCookieAttribute(cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[] {
                cookie.getValue()
            }), "到期", cookie.getExpires());
            addCookieAttribute(cookieNode, "Max Age", cookie.getMaxAge());
            addCookieAttribute(cookieNode, "域", cookie.getDomain());
            addCookieAttribute(cookieNode, "路径", cookie.getPath());
            // Secure and HttpOnly appear only when set, shown as the string "true".
            if (cookie.isSecure())
                addCookieAttribute(cookieNode, "安全", "true");
            if (cookie.isHttpOnly())
                addCookieAttribute(cookieNode, "仅 HTTP", "true");
            addCookieAttribute(cookieNode, "注解", cookie.getComment());
            NameValueList attributes;
            // A non-null extra-attribute list adds the "Other attributes" node even if the list
            // has no items.
            if ((attributes = cookie.getExtraAttributes()) != null)
            {
                DefaultTreeTableNode other = new DefaultTreeTableNode("Other attributes");
                for (java.util.Iterator attributeIterator = attributes.getItems().iterator(); attributeIterator.hasNext(); )
                {
                    NameValue nv = (NameValue)attributeIterator.next();
                    addCookieAttribute(other, nv.getName(), nv.getValue());
                }

                cookieNode.add(other);
            }
            rootNode.add(cookieNode);
        }

    }

    private static void addCookieAttribute(DefaultTreeTableNode cookie, String name, String value)
    {
        // A null value adds no row, so attributes missing from the header do not appear.
        if (value != null)
            cookie.add(new DefaultTreeTableNode(name, new String[] {
                value
            }));
    }
}
