/*
 * Represents one search match inside a session node as a leaf tree node. The constructor stores
 * the match offsets and builds HTML-escaped snippets of up to 10 characters before the match, the
 * match itself (capped at 20 characters) and up to 10 characters after it. toString then renders
 * these snippets as an HTML label: the section name, the offset, the prefix, the highlighted match
 * and the suffix, with ellipses wherever text was cut. toLocation, addChild and removeChild all
 * throw, so the node never gains children.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.gui.transaction.viewers.protobuf.HtmlEscaper;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

public class ModelNodeHit extends ModelNode {

    private static int REQUEST_HEADER = 1;
    private static int REQUEST_BODY = 2;
    private static int RESPONSE_HEADER = 4;
    private static int RESPONSE_BODY = 8;
    private static int REQUEST_URL = 16;

    /**
     * Section code: 1, 2, 4, 8 and 16 map to section labels in toString, and any other value
     * prints no label.
     */
    private final int where;
    private final int start;
    private final int end;
    /**
     * Kept so toString can decide on the trailing ellipsis without holding on to the text.
     */
    private final int inputLength;
    private final String prefix;
    private final String match;
    private final String suffix;
    private final ModelNode node;

    private static final int CONTEXT_LENGTH = 10;

    /**
     * Requires 0 <= start <= end <= text.length(), or charAt throws while escaping; only the
     * snippets are kept, not the text.
     */
    public ModelNodeHit(ModelNode input, int where, int start, int end, String text) {
        node = input;

        this.where = where;
        this.start = start;
        this.end = end;

        inputLength = text.length();

        // One builder is shared by all three escapeRange calls; each call clears it and copies its
        // contents out as a new String.
        StringBuilder sb = new StringBuilder(CONTEXT_LENGTH * 2);
        // Example: start=25 takes the prefix from [15,25), while start=7 takes [0,7) with no
        // leading ellipsis.
        if (this.start > CONTEXT_LENGTH) {
            prefix = escapeRange(text, this.start - CONTEXT_LENGTH, this.start, sb);
        } else {
            prefix = escapeRange(text, 0, this.start, sb);
        }
        // Example: start=5, end=40 is longer than 20, so match is [5,25), the suffix is empty and
        // toString appends an ellipsis.
        if (this.end - this.start > CONTEXT_LENGTH * 2) {
            match = escapeRange(text, start, start + CONTEXT_LENGTH * 2, sb).intern();
            suffix = "";
        } else {
            match = escapeRange(text, start, end, sb).intern();
            // Example: end=30 with length 50 gives a suffix of [30,40), and with length 35 it
            // gives [30,35).
            if (this.end + CONTEXT_LENGTH < inputLength) {
                suffix = escapeRange(text, this.end, this.end + CONTEXT_LENGTH, sb);
            } else {
                suffix = escapeRange(text, this.end, text.length(), sb);
            }
        }
    }

    public ModelNode getNode() {
        return node;
    }

    public int getWhere() {
        return where;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    private String buildHtml() {
        StringBuilder sb = new StringBuilder("<html>");
        switch (where) {
            case 1:
                sb.append("请求头");
                break;
            case 2:
                sb.append("请求体");
                break;
            case 4:
                sb.append("响应头");
                break;
            case 8:
                sb.append("响应体");
                break;
            case 16:
                sb.append("请求URL");
                break;
            default:
                break;
        }
        sb.append(":");
        sb.append(start);
        sb.append("&nbsp;&nbsp;&nbsp;<i>");
        // Uses the same test as the prefix cut, so the ellipsis appears exactly when leading text
        // was dropped.
        if (start > CONTEXT_LENGTH) {
            sb.append("...&nbsp;");
        }
        sb.append(prefix);
        sb.append("<b style='background-color: #ff8888;'>");
        sb.append(match);
        sb.append("</b>");
        sb.append(suffix);
        // True when the match was truncated or the suffix stops short of the end; if end+10 equals
        // the length, the suffix reaches the end and no ellipsis is shown.
        if (end - start > CONTEXT_LENGTH * 2 || end + CONTEXT_LENGTH < inputLength) {
            sb.append("&nbsp;...");
        }
        sb.append("</i></html>");
        return sb.toString();
    }

    // Escapes the characters of text in [start, end) into sb and returns the result.
    private static String escapeRange(String text, int start, int end, StringBuilder sb) {
        // Clearing first keeps the previous snippet out of this one.
        sb.setLength(0);
        for (int i = start; i < end; i++) {
            HtmlEscaper.appendEscaped(text.charAt(i), sb);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<html>");
        switch (where) {
            case 1:
                sb.append("请求头");
                break;
            case 2:
                sb.append("请求体");
                break;
            case 4:
                sb.append("响应头");
                break;
            case 8:
                sb.append("响应体");
                break;
            case 16:
                sb.append("请求URL");
                break;
            default:
                break;
        }
        sb.append(":");
        sb.append(start);
        sb.append("&nbsp;&nbsp;&nbsp;<i>");
        if (start > CONTEXT_LENGTH) {
            sb.append("...&nbsp;");
        }
        sb.append(prefix);
        sb.append("<b style='background-color: #ff8888;'>");
        sb.append(match);
        sb.append("</b>");
        sb.append(suffix);
        if (end - start > CONTEXT_LENGTH * 2 || end + CONTEXT_LENGTH < inputLength) {
            sb.append("&nbsp;...");
        }
        sb.append("</i></html>");
        return sb.toString();
    }

    @Override
    public Location toLocation() {
        // A hit has no location of its own; callers use getNode for the underlying session node.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void addChild(ModelNode child) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean removeChild(ModelNode child) {
        throw new UnsupportedOperationException();
    }
}
