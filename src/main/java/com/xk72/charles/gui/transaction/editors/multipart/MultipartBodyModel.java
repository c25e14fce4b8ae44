/*
 * Editable tree-table model whose root is the MultipartParser. Cell edits change a part's name,
 * content type, filename or small value. The add, remove and move methods change the parser's part
 * list and then fire the matching tree event with the affected indices. The popup menu calls those
 * methods, and the editor later builds the body from the same parser, so every change here appears
 * in the committed request.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.MimeTypes;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.lib.multipart.MultipartParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;

public final class MultipartBodyModel extends com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeTableModel {
    /**
     * This is the size limit for a file added as a part: 128 * 1024 * 1024 = 134,217,728 bytes.
     * The product fits in an int before it is widened to long.
     */
    private static final long maxFileSize = 128 * 1024 * 1024;

    /**
     * 使用MultipartParser初始化一个MultipartBodyModel。
     *
     * @param parser MultipartParser
     */
    public MultipartBodyModel(MultipartParser parser) {
        super(parser);
    }

    @Override
    public final boolean isCellEditable(Object node, int column) {
        if (node instanceof MultipartNameValue) {
            if (column == 0 || column == 1 || column == 2) {
                return true;
            } else if (column == 3) {
                MultipartNameValue mnv = (MultipartNameValue) node;
                // The value column is editable only for values under 1024 bytes. A 1023-byte part
                // can be edited, while a part of 1024 bytes or more stays read-only.
                if (((byte[]) mnv.getValue()).length < 1024) return true;
            }
        }
        return false;
    }

    @Override
    public final void setValueAt(Object aValue, Object node, int column) {
        if (node instanceof MultipartNameValue) {
            MultipartNameValue mnv = (MultipartNameValue) node;
            if (column == 0) {
                // The name keeps an empty string as given. Content type and filename instead turn
                // an empty entry into null.
                mnv.setName(aValue == null ? null : aValue.toString());
            } else if (column == 1) {
                mnv.setContentType(toStringOrNull(aValue));
            } else if (column == 2) {
                mnv.setFilename(toStringOrNull(aValue));
            } else if (column == 3) {
                // The edited text is turned back into bytes using the part's current content type,
                // so a charset change takes effect at the next value edit.
                mnv.setValue(encodeText(mnv.getContentType(), (String) aValue));
            }
        }
    }

    private static String toStringOrNull(Object aValue) {
        String value = aValue == null ? null : aValue.toString();
        // Null and empty both become null, so clearing a cell removes the field instead of storing
        // an empty string.
        if (value == null || value.isEmpty()) value = null;
        return value;
    }

    private byte[] encodeText(String contentType, String value) {
        if (value == null) return null;
        contentType = toStringOrNull(contentType);
        // Parts without a content type or a charset parameter are encoded as UTF-8
        if (contentType == null) return value.getBytes(StandardCharsets.UTF_8);
        // Otherwise the charset named in the content type picks the encoding through
        // HeaderFormatter.
        return HeaderFormatter.format(HeaderFormatter.getCharset(contentType), value);
    }

    /**
     * 将指定索引位置的部分上移一位。
     *
     * @param index 要上移的部分的位置
     * @param value 该位置的MultipartNameValue
     */
    public final void insertValueAt(int index, MultipartNameValue value) {
        // moveUp returns the part's new position. A negative result fires no event. Both rows are
        // reported because the two parts trade places.
        int si = ((MultipartParser) root).moveUp(index);
        // After the swap, value sits at si, and getChild(root, index) returns the part that moved
        // down into index.
        if (si >= 0) fireTreeNodesChanged(this, new Object[] { root }, new int[]{ si, index }, new Object[]{value, getChild(root, index)});
    }

    /**
     * 将指定索引位置的部分下移一位。
     *
     * @param index 要下移的部分的位置
     * @param value 该位置的MultipartNameValue
     */
    public final void replaceValueAt(int index, MultipartNameValue value) {
        int si = ((MultipartParser) root).moveDown(index);
        // This mirrors insertValueAt. After moveDown, the part that moved up into index is read
        // back with getChild, and value is reported at si.
        if (si >= 0) fireTreeNodesChanged(this, new Object[] { root }, new int[]{ index, si }, new Object[]{ getChild(root, index), value });
    }

    /**
     * 移除给定的MultipartNameValue。
     *
     * @param value 要移除的MultipartNameValue
     */
    public final void removeValue(MultipartNameValue value) {
        int index = ((MultipartParser) root).removePart(value);
        // removePart returns the removed position. A negative result fires no event.
        if (index >= 0) fireTreeNodesRemoved(this, new Object[] { root }, new int[]{ index }, new Object[]{ value });
    }

    /**
     * 向当前有效负载添加一个新的MultipartNameValue。
     */
    public final void addTextPart() {
        // A new text part gets a placeholder name and value, no content type and no filename. It
        // is read back from the parser at the returned index so the event carries the stored
        // object.
        int index = ((MultipartParser) root).addPart(new MultipartNameValue("name", "value".getBytes(StandardCharsets.UTF_8), null, null));
        MultipartNameValue mnv = ((MultipartParser) root).getPart(index);
        fireTreeNodesInserted(this, new Object[] { root }, new int[]{ index }, new Object[]{mnv});
    }

    /**
     * 提示输入文件部分。
     */
    public final void addFilePart() {
        JFileChooser fc = FileChooserFactory.createFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int returnVal = fc.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // Directories and other paths that are not regular files are rejected here.
            if (!file.isFile()) {
                CharlesContext.getInstance().error("所选文件不是文件.");
                return;
            }

            // The size is checked before reading, so a file over the limit is never loaded. A file
            // of exactly 134,217,728 bytes is still accepted.
            if (file.length() > maxFileSize) {
                CharlesContext.getInstance().error("所选文件超过了128 MB的最大文件大小");
                return;
            }

            try {
                byte[] data = Files.readAllBytes(file.toPath());
                // The content type comes from the file type map, and the file's name becomes the
                // part's filename. The part name starts as a placeholder.
                String contentType = MimeTypes.getFileTypeMap().getContentType(file);
                int index = ((MultipartParser) root).addPart(new MultipartNameValue("name", data, contentType, file.getName()));
                MultipartNameValue mnv = ((MultipartParser) root).getPart(index);
                fireTreeNodesInserted(this, new Object[] { root }, new int[] { index }, new Object[] { mnv });
            } catch (IOException ioe) {
                CharlesContext.getInstance().error("读取文件时出错", "从所选文件读取内容时发生意外错误", ioe);
            }

        }
    }

}
