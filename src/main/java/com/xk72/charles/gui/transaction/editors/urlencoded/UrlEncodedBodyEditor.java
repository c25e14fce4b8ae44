package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.transaction.editors.AbstractTableEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.Transaction;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Edits an application/x-www-form-urlencoded body as its names and values. */
public final class UrlEncodedBodyEditor extends AbstractTableEditor {
    @Override
    public String getTitle() {
        return "表单";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.URL_ENCODED;
    }

    @Override
    protected boolean accepts(Transaction transaction, int type) {
        return "application/x-www-form-urlencoded".equals(ViewerUtils.getContentType(transaction, type));
    }

    private Charset charset(Transaction transaction, int type) {
        try {
            String name = HeaderFormatter.getCharset(ViewerUtils.getContentTypeHeader(transaction, type));
            return name != null ? Charset.forName(name) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    @Override
    protected List<String[]> read(Transaction transaction, int type) {
        List<String[]> pairs = new ArrayList<>();
        byte[] body = getBody(transaction, type);
        String text = body == null ? "" : new String(body, StandardCharsets.ISO_8859_1).trim();
        Charset charset = charset(transaction, type);
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                try {
                    pairs.add(new String[]{URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset)});
                } catch (IllegalArgumentException e) {
                    pairs.add(new String[]{eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1)});
                }
            }
        }
        return pairs;
    }

    @Override
    protected void write(Transaction transaction, int type, List<String[]> pairs) {
        Charset charset = charset(transaction, type);
        StringBuilder sb = new StringBuilder();
        for (String[] pair : pairs) {
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(pair[0], charset)).append('=').append(URLEncoder.encode(pair[1], charset));
        }
        setBody(transaction, type, sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
