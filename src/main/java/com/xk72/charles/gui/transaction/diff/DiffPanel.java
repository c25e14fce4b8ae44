package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.frames.ViewPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The differences between two transactions, request and response each as a line diff of the head
 * and the decoded body: removed lines ("-") of the first, added lines ("+") of the second.
 */
public class DiffPanel implements ViewPanel {
    /** Longer texts are compared line against line instead of by common subsequence. */
    private static final int MAX_LINES = 5000;

    private final JPanel panel = new JPanel(new BorderLayout());

    public DiffPanel(SessionFrame frame) {
    }

    public void setNodes(ModelNode[] nodes) {
        // The old content is removed first, because each call rebuilds the panel.
        panel.removeAll();
        List<Transaction> transactions = new NodeCollector().collect(nodes);
        // With more than two transactions, only the first two are compared.
        if (transactions.size() < 2) {
            panel.add(new JLabel("请选择两个事务进行比较.", JLabel.CENTER), BorderLayout.CENTER);
            return;
        }
        Transaction a = transactions.get(0), b = transactions.get(1);
        JTabbedPane tabs = new JTabbedPane();
        UIUtils.applyStyle(tabs);
        tabs.add("请求", pane(diff(lines(a.getRequestHeader(), a.getDecodedRequestBodyAsString()), lines(b.getRequestHeader(), b.getDecodedRequestBodyAsString()))));
        tabs.add("响应", pane(diff(lines(a.getResponseHeader(), a.getDecodedResponseBodyAsString()), lines(b.getResponseHeader(), b.getDecodedResponseBodyAsString()))));
        // The label shows which URL is marked "-" and which is marked "+".
        panel.add(new JLabel("- " + a.toURL() + "    + " + b.toURL()), BorderLayout.NORTH);
        panel.add(tabs, BorderLayout.CENTER);
    }

    private static List<String> lines(Fields head, String body) {
        List<String> lines = new ArrayList<>();
        if (head != null) {
            // the head ends with its empty line, kept once between head and body
            lines.addAll(Arrays.asList(head.toString().split("\r?\n")));
            lines.add("");
        }
        if (body != null) {
            // A limit of -1 keeps trailing empty strings, so a final newline shows as a last empty
            // line. A lone "\r" also ends a line.
            lines.addAll(Arrays.asList(body.split("\r?\n|\r", -1)));
        }
        return lines;
    }

    /** Each line of both texts with its mark: ' ' in both, '-' only in a, '+' only in b. */
    public static List<String> diff(List<String> a, List<String> b) {
        int n = a.size(), m = b.size();
        List<String> out = new ArrayList<>();
        // The product is computed in long so that large inputs cannot overflow int. For example,
        // 6000 × 6000 = 36,000,000 exceeds 25,000,000, so that input is compared line against
        // line.
        if ((long) n * m > (long) MAX_LINES * MAX_LINES) {
            // Line i of one text is paired only with line i of the other. Extra lines of the
            // longer text are all marked.
            for (int i = 0; i < Math.max(n, m); i++) {
                if (i < n && i < m && a.get(i).equals(b.get(i))) {
                    out.add(" " + a.get(i));
                } else {
                    if (i < n) out.add("-" + a.get(i));
                    if (i < m) out.add("+" + b.get(i));
                }
            }
            return out;
        }
        // lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
        int[][] lcs = new int[n + 1][m + 1];
        // Row n and column m stay 0, which is the LCS against an empty rest.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a.get(i).equals(b.get(j))) {
                out.add(" " + a.get(i++));
                j++;
            } else if (j >= m || i < n && lcs[i + 1][j] >= lcs[i][j + 1]) {
                out.add("-" + a.get(i++));
            } else {
                out.add("+" + b.get(j++));
            }
        }
        return out;
    }

    private static Component pane(List<String> diff) {
        JTextPane text = new JTextPane();
        text.setEditable(false);
        UIUtils.setupTextComponent(text);
        StyledDocument doc = text.getStyledDocument();
        SimpleAttributeSet removed = new SimpleAttributeSet(), added = new SimpleAttributeSet(), same = new SimpleAttributeSet();
        StyleConstants.setBackground(removed, new Color(255, 220, 220));
        StyleConstants.setBackground(added, new Color(220, 255, 220));
        try {
            for (String line : diff) {
                // Every line of a diff carries a mark, so charAt(0) always exists.
                char mark = line.charAt(0);
                doc.insertString(doc.getLength(), line + "\n", mark == '-' ? removed : mark == '+' ? added : same);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        // The caret moves back to the start so the pane opens scrolled to the top.
        text.setCaretPosition(0);
        return new JScrollPane(text);
    }

    public Component getComponent() {
        return panel;
    }

    public boolean canClose() {
        return true;
    }

    public void dispose() {
        panel.removeAll();
    }

    public void switchActions(MenuActionSource actionSwitchboard) {
    }
}
