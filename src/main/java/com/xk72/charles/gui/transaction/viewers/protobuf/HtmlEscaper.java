package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * Escapes text for Swing HTML labels.
 */
public final class HtmlEscaper {
    private HtmlEscaper() {
    }

    public static void appendEscaped(char c, StringBuilder sb) {
        switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            // Newlines become line breaks, since HTML rendering folds them into spaces.
            case '\n': sb.append("<br>"); break;
            default: sb.append(c);
        }
    }
}
