package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

/**
 * multipart/form-data 的一个部分: 名称、原始字节、内容类型和文件名(都可为 null)。
 */
public class MultipartNameValue extends AbstractFormBodyBuilder.NameValue {

    private String contentType;
    private String filename;

    /**
     * contentType and filename may be null; the value bytes are kept raw.
     */
    public MultipartNameValue(String name, byte[] value, String contentType, String filename) {
        super(name, value);
        this.contentType = contentType;
        this.filename = filename;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
