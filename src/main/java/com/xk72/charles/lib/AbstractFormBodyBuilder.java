package com.xk72.charles.lib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 表单正文的构建基类: 按顺序收集名称/值对, 由子类决定内容类型和编码方式。
 */
public abstract class AbstractFormBodyBuilder {

    /**
     * UTF-8 until setCharset() is called; subclasses encode with this.
     */
    protected String charset = "UTF-8";
    /**
     * Insertion order is kept and duplicate names are allowed; the body lists them in this order.
     */
    protected final List<NameValue> nameValues = new ArrayList<>();

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void addNameValue(NameValue nameValue) {
        nameValues.add(nameValue);
    }

    public void addNameValue(String name, Object value) {
        // The subclass's createNameValue() decides the concrete NameValue type.
        addNameValue(createNameValue(name, value));
    }

    public abstract String getContentType();

    public abstract byte[] buildBody() throws IOException;

    public abstract NameValue createNameValue(String name, Object value);

    /**
     * Mutable; toString() gives only the name, for lists that show names.
     */
    public static class NameValue {

        private String name;
        private Object value;

        public NameValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
