/*
 * Shows the credential and challenge headers of one message as a two-column tree table under a
 * hidden root. createViewerComponent reads the headers at the given index. For each of the four
 * header names that is present, it parses the value through AuthorizationUtils and adds a labelled
 * group node. Parsed results are also stored in the authorizations or challenges map, keyed by
 * header name. A parse failure still adds the group with an error row, but leaves that header out
 * of the maps; reset clears the transaction and both maps.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.AuthorizationUtils;
import com.xk72.charles.lib.AuthorizationUtils$Authorization;
import com.xk72.charles.lib.AuthorizationUtils$BasicAuthorization;
import com.xk72.charles.lib.AuthorizationUtils$Challenge;
import com.xk72.charles.lib.AuthorizationUtils$GenericAuthorization;
import com.xk72.charles.lib.AuthorizationUtils$GenericChallenge;
import com.xk72.charles.lib.AuthorizationUtils$NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthenticationViewer extends AbstractTransactionViewer
{
    protected JTreeTable treeTable;
    protected int index;
    protected Transaction transaction;
    /**
     * Parsed Authorization and Proxy-Authorization values keyed by header name, rebuilt by each
     * createViewerComponent call; a header gets an entry only if it was present and parsed without
     * a ParseException.
     */
    protected Map<String, AuthorizationUtils$Authorization> authorizations;
    /**
     * Same as authorizations but for WWW-Authenticate and Proxy-Authenticate, so it holds at most
     * two entries.
     */
    protected Map<String, AuthorizationUtils$Challenge> challenges;

    public AuthenticationViewer()
    {
    }

    @Override
    public final boolean isViewable(Transaction transaction, int index)
    {
        Fields fields;
        // Null headers give false; otherwise any one of the four request or response
        // authentication headers is enough to show this viewer.
        if ((fields = ViewerUtils.getHeaders(transaction, index)) != null && (fields.getField("Authorization") != null || fields.getField("WWW-Authenticate") != null || fields.getField("Proxy-Authorization") != null || fields.getField("Proxy-Authenticate") != null))
            return true;
        else
            return false;
    }

    @Override
    public final String getTitle()
    {
        return "Authentication";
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
    public final ViewerPanel createViewerComponent(Transaction transaction, int index)
    {
    	// The transaction, index and the parsed maps are kept in fields so subclasses can read
    	// them after the view is built. reset() drops them again.
    	this.transaction = transaction;
        this.index = index;
        // The add methods below call getField on these headers without a null check, so this
        // expects headers to exist at this index, as isViewable requires.
        Fields fields = ViewerUtils.getHeaders(transaction, index);
        DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");
        // Columns are added after the hook returns, so a subclass overriding createTreeTableModel
        // gets the same two columns.
        DefaultTreeTableModel model = createTreeTableModel(rootNode);
        model.addColumn("名称");
        model.addColumn("值");
        // New maps on every build, so entries parsed for a previous transaction never carry over
        // to this one.
        authorizations = new HashMap<String, AuthorizationUtils$Authorization>();
        challenges = new HashMap<String, AuthorizationUtils$Challenge>();
        // Authorization groups are added before challenge groups, so the tree order is server
        // credentials, proxy credentials, server challenge, proxy challenge; an absent header adds
        // no node. Both the credential and the challenge group can carry the label "Server", and
        // their child labels tell them apart.
        addAuthorization(rootNode, "Server", fields, "Authorization");
        addAuthorization(rootNode, "代理", fields, "Proxy-Authorization");
        addChallenge(rootNode, "Server", fields, "WWW-Authenticate");
        addChallenge(rootNode, "代理", fields, "Proxy-Authenticate");
        treeTable = new JTreeTable(model);
        // The synthetic root is hidden and root handles are shown, so each header group appears as
        // a collapsible top-level row.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        treeTable.setTableHeader(null);
        configureTable(treeTable);
        // Expansion runs after the table is configured, so every group and parameter row is
        // visible when the panel opens.
        TreePathUtils.expandAll(treeTable.getTree(), true);
        treeTable.addMouseListener(new TableMouseListener(1, 0));
        return new ViewerPanel(treeTable);
    }

    @Override
    public final void reset()
    {
        // The index field is not cleared here; only the transaction and the two maps are released.
        super.reset();
        transaction = null;
        challenges = null;
        authorizations = null;
    }

    private void addChallenge(DefaultTreeTableNode root, String prefix, Fields responseHeaders, String headerName)
    {
        AuthorizationUtils$Challenge challenge;
        // addChallengeNode returns null both for a missing header and for a ParseException, so the
        // map gets an entry only for a successful parse.
        if ((challenge = addChallengeNode(root, prefix, responseHeaders.getField(headerName))) != null)
            challenges.put(headerName, challenge);
    }

    private void addAuthorization(DefaultTreeTableNode root, String prefix, Fields requestHeaders, String headerName)
    {
        AuthorizationUtils$Authorization authorization;
        // Same rule as addChallenge: a missing header or a thrown ParseException leaves no map
        // entry.
        if ((authorization = addAuthorizationNode(root, prefix, requestHeaders.getField(headerName))) != null)
            authorizations.put(headerName, authorization);
    }

    protected DefaultTreeTableModel createTreeTableModel(DefaultTreeTableNode root)
    {
        return new DefaultTreeTableModel(root);
    }

    private static AuthorizationUtils$Challenge addChallengeNode(DefaultTreeTableNode root, String name, String header)
    {
        // A missing header adds nothing to the tree and returns null.
        if (header != null)
        {
            DefaultTreeTableNode challengeNode = new DefaultTreeTableNode(name);
            DefaultTreeTableNode node;
            // The challenge value is trimmed before parsing; the authorization path passes its
            // header through untrimmed.
            String value = header.trim();
            try
            {
                AuthorizationUtils$Challenge challenge = AuthorizationUtils.parseChallenge(value);
                // The scheme must be non-null for capitalize; for example, a scheme of "digest"
                // gives a node label starting with "Digest".
                node = new DefaultTreeTableNode(capitalize(challenge.getScheme()) + " 身份验证质询");
                // Only a GenericChallenge gets child rows; any other Challenge subtype shows just
                // the scheme line.
                if (challenge instanceof AuthorizationUtils$GenericChallenge)
                {
                    AuthorizationUtils$GenericChallenge generic = (AuthorizationUtils$GenericChallenge)challenge;
                    if (generic.getParameters() != null)
                    {
                        // Each parameter becomes a row bound to the "value" property of its own
                        // NameValue object.
                        for (Iterator it = generic.getParameters().iterator(); it.hasNext();)
                        {
                            AuthorizationUtils$NameValue nv = (AuthorizationUtils$NameValue)it.next();
                            node.add(new PropertyTreeTableNode(nv.getName(), nv, "value"));
                        }

                    } else
                    {
                        // With no parsed parameter list, the whole challenge value is shown as a
                        // single Data row.
                        node.add(new PropertyTreeTableNode("Data", generic, "value"));
                    }
                    // A GenericChallenge can carry a parse exception without throwing it, so the
                    // error message and the raw value are shown beside whatever rows were already
                    // added.
                    if (generic.getParseException() != null)
                    {
                        node.add(new DefaultTreeTableNode("解析失败", generic.getParseException().getMessage()));
                        node.add(new DefaultTreeTableNode("Data", generic.getValue()));
                    }
                }
                challengeNode.add(node);
                root.add(challengeNode);
                return challenge;
            }
            catch (ParseException e)
            {
                // A thrown ParseException still adds the group, with only the error text under it,
                // and returns null so no map entry is made.
                challengeNode.add(new DefaultTreeTableNode("解析异常: " + e.getMessage()));
                root.add(challengeNode);
                return null;
            }
        }
        return null;
    }

    private static AuthorizationUtils$Authorization addAuthorizationNode(DefaultTreeTableNode root, String name, String header)
    {
        if (header != null)
        {
            DefaultTreeTableNode authorizationNode = new DefaultTreeTableNode(name);
            DefaultTreeTableNode schemeNode;
            try
            {
                AuthorizationUtils$Authorization authorization = AuthorizationUtils.parseAuthorization(header);
                schemeNode = new DefaultTreeTableNode(capitalize(authorization.getScheme()) + " 身份验证");
                if (authorization instanceof AuthorizationUtils$BasicAuthorization)
                {
                    AuthorizationUtils$BasicAuthorization basic = (AuthorizationUtils$BasicAuthorization)authorization;
                    // The user id row is always added for Basic; the password row appears only
                    // when the decoded value contained a password.
                    schemeNode.add(new PropertyTreeTableNode("用户ID", basic, "userId"));
                    if (basic.getPassword() != null)
                        schemeNode.add(new PropertyTreeTableNode("密码", basic, "password"));
                } else
                if (authorization instanceof AuthorizationUtils$GenericAuthorization)
                {
                    AuthorizationUtils$GenericAuthorization generic = (AuthorizationUtils$GenericAuthorization)authorization;
                    if (generic.getParameters() != null)
                    {
                        for (Iterator it = generic.getParameters().iterator(); it.hasNext();)
                        {
                            AuthorizationUtils$NameValue nv = (AuthorizationUtils$NameValue)it.next();
                            schemeNode.add(new PropertyTreeTableNode(nv.getName(), nv, "value"));
                        }

                    } else
                    {
                        schemeNode.add(new PropertyTreeTableNode("Data", generic, "value"));
                    }
                    if (generic.getParseException() != null)
                    {
                        schemeNode.add(new DefaultTreeTableNode("解析失败", generic.getParseException().getMessage()));
                        // The raw Data row is added here only when parameters exist, because
                        // without them the else branch above has already added one.
                        if (generic.getParameters() != null)
                            schemeNode.add(new PropertyTreeTableNode("Data", generic, "value"));
                    }
                }
                authorizationNode.add(schemeNode);
                root.add(authorizationNode);
                return authorization;
            }
            catch (ParseException e)
            {
                authorizationNode.add(new DefaultTreeTableNode("解析异常: " + e.getMessage()));
                root.add(authorizationNode);
                return null;
            }
        }
        return null;
    }

    private static String capitalize(String s)
    {
        // The empty string is returned unchanged; s must be non-null. For example, "basic" becomes
        // "Basic" and "Bearer" is left as is.
        if (s.length() > 0)
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        return s;
    }

}
