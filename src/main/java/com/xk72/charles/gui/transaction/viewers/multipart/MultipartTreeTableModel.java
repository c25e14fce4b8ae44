package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.lib.multipart.MultipartParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The parts of a multipart body: name, content type, file name and value. A part that is itself
 * multipart has its parts as children.
 */
public class MultipartTreeTableModel extends AbstractTreeTableModel {
    private static final int MAX_TEXT = 1024;
    /**
     * Parsers of nested parts, so each part is parsed once. Keyed by identity because parts are
     * the tree's node objects.
     */
    private final Map<MultipartNameValue, MultipartParser> nested = new IdentityHashMap<>();

    public MultipartTreeTableModel(MultipartParser parser) {
        super(parser);
        addColumn("名称");
        addColumn("内容类型", String.class);
        addColumn("文件名", String.class);
        addColumn("值", String.class);
    }

    private MultipartParser parserOf(Object node) {
        if (node instanceof MultipartParser) {
            return (MultipartParser) node;
        }
        if (node instanceof MultipartNameValue) {
            MultipartNameValue part = (MultipartNameValue) node;
            String type = part.getContentType();
            // Only a multipart part has children. Case is ignored, so "Multipart/Mixed" counts.
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                return nested.computeIfAbsent(part, p -> {
                    try {
                        // The part's value is taken as its raw bytes.
                        return new MultipartParser(new ByteArrayInputStream((byte[]) p.getValue()), p.getContentType());
                    } catch (IOException e) {
                        // An unreadable nested body gives no parser, so the part shows as a leaf.
                        // computeIfAbsent stores nothing for null, so the parse is tried again on
                        // the next call.
                        return null;
                    }
                });
            }
        }
        return null;
    }

    public boolean hasNestedParts() {
        MultipartParser parser = (MultipartParser) root;
        for (int i = 0; i < parser.getPartCount(); i++) {
            if (parserOf(parser.getPart(i)) != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // A node without a parser has a child count of 0, so it is never asked for a child.
        return parserOf(parent).getPart(index);
    }

    @Override
    public int getChildCount(Object parent) {
        MultipartParser parser = parserOf(parent);
        return parser == null ? 0 : parser.getPartCount();
    }

    /** The value as text when it is short text, else its size. */
    public static String valueText(MultipartNameValue part) {
        byte[] value = (byte[]) part.getValue();
        if (value == null) {
            return "";
        }
        String type = part.getContentType();
        boolean text = type == null || type.startsWith("text/") || type.contains("json") || type.contains("xml");
        // Text of 1024 bytes or more shows as its size, e.g. 2048 bytes.
        if (text && value.length < MAX_TEXT) {
            // Always decoded as UTF-8, whatever charset the part declares.
            return new String(value, StandardCharsets.UTF_8);
        }
        return value.length + " 字节";
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (!(node instanceof MultipartNameValue)) {
            // The root parser appears only in the name column.
            return column == 0 ? node : null;
        }
        MultipartNameValue part = (MultipartNameValue) node;
        switch (column) {
            case 0: return part.getName();
            case 1: return part.getContentType();
            case 2: return part.getFilename();
            case 3: return valueText(part);
            default: return null;
        }
    }
}
