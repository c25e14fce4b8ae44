/*
 * Builds a tree table of the cookies found in a transaction section's headers. Cookie header
 * entries become top-level rows. Set-Cookie entries go to a Permanent Cookies branch when Max-Age
 * or Expires is set, and to a session branch otherwise, and each carries child rows for its
 * attributes. A new tree table is created on each createViewerComponent call. isViewable only
 * checks whether a Cookie, Set-Cookie or Set-Cookie2 header is present.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.SetCookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public final class OldCookieViewer extends AbstractTransactionViewer {
	private static String cookieHeaderName = "Cookie";
	private static String setCookieHeaderName = "Set-Cookie";
	private static String setCookie2HeaderName = "Set-Cookie2";

	/**
	 * Replaced with a new instance on each createViewerComponent call.
	 */
	private JTreeTable treeTable;

	@Override
	public final String getTitle() {
		return "Cookies";
	}

	@Override
	public final int getPosition() {
		return 4;
	}

	@Override
	public final int getSearchPriority() {
		return 70;
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, final int type) {
		final Fields headers = ViewerUtils.getHeaders(transaction, type);
		final List<Cookie> cookies = Cookie.parseCookies(headers);
		final List<SetCookie> setCookies = SetCookie.parseSetCookieHeaders(headers);
		final List<Cookie> permanentCookies = new ArrayList<>();
		final List<Cookie> sessionCookies = new ArrayList<>();
		// Either attribute alone makes a cookie permanent; for example, Max-Age set with Expires
		// null still goes to the permanent list.
		for(final SetCookie setCookie : setCookies) {
			if(setCookie.getMaxAge() != null || setCookie.getExpires() != null) {
				permanentCookies.add(setCookie);
			} else {
				sessionCookies.add(setCookie);
			}
		}
		final DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
		// Plain cookies are added directly under the hidden root, so they appear as top-level rows
		// ahead of the two branches.
		addCookieNodes(root, cookies);
		// An empty branch is left out rather than shown as a childless folder.
		if(!permanentCookies.isEmpty()) {
			final DefaultTreeTableNode permanentCookiesNode = new DefaultTreeTableNode("Permanent Cookies");
			addCookieNodes(permanentCookiesNode, permanentCookies);
			root.add(permanentCookiesNode);
		}
		if(!sessionCookies.isEmpty()) {
			final DefaultTreeTableNode sessionCookiesNode = new DefaultTreeTableNode("会话Cookies");
			addCookieNodes(sessionCookiesNode, sessionCookies);
			root.add(sessionCookiesNode);
		}

		final DefaultTreeTableModel treeTableModel = new DefaultTreeTableModel(root);
		treeTableModel.addColumn("名称");
		treeTableModel.addColumn("值");

		treeTable = new ValueToolTipTreeTable(treeTableModel);
		treeTable.getTree().setRootVisible(false);
		// Root handles appear only when a branch exists, because plain cookie rows never get
		// children to expand.
		treeTable.getTree().setShowsRootHandles(!permanentCookies.isEmpty() || !sessionCookies.isEmpty());
		treeTable.addMouseListener(new TableMouseListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
		treeTable.setTableHeader(null);

		configureTable(treeTable);

		// Expands every node, so attribute rows are visible without clicking.
		TreePathUtils.expandAll(treeTable.getTree(), true);

		return new ViewerPanel(treeTable);
	}

	private void addCookieNodes(final DefaultTreeTableNode parent, final List<Cookie> cookies) {
		for(final Cookie cookie : cookies) {
			// Each cookie row holds the name in the tree column and the value in the single value
			// column.
			final DefaultTreeTableNode cookieNode = new DefaultTreeTableNode(cookie.getName(), new String[]{cookie.getValue()});
			if(cookie instanceof SetCookie) {
				final SetCookie setCookie = (SetCookie)cookie;
				// Attributes are added in a fixed order. Secure and HTTP-only rows appear only
				// when true, and their value is the string true.
				addAttributeNode(cookieNode, "到期", setCookie.getExpires());
				addAttributeNode(cookieNode, "Max Age", setCookie.getMaxAge());
				addAttributeNode(cookieNode, "域", setCookie.getDomain());
				addAttributeNode(cookieNode, "路径", setCookie.getPath());
				if(setCookie.isSecure()) {
					addAttributeNode(cookieNode, "安全", "true");
				}
				if(setCookie.isHttpOnly()) {
					addAttributeNode(cookieNode, "仅 HTTP", "true");
				}
				addAttributeNode(cookieNode, "注解", setCookie.getComment());
			}
			parent.add(cookieNode);
		}
	}

	private static void addAttributeNode(final DefaultTreeTableNode parent, final String name, final String value) {
		// A null attribute adds no row, so a cookie without attributes stays a leaf.
		if(value != null) {
			parent.add(new DefaultTreeTableNode(name, new String[] {value}));
		}
	}

	@Override
	public final boolean isViewable(final Transaction transaction, final int section) {
		final Fields headers = ViewerUtils.getHeaders(transaction, section);
		if(headers != null) {
			// Any one of the three header names being present is enough.
			if(headers.getField(cookieHeaderName) != null
					|| headers.getField(setCookieHeaderName) != null
					|| headers.getField(setCookie2HeaderName) != null) {
				return true;
			}
		}
		return false;
	}
}
