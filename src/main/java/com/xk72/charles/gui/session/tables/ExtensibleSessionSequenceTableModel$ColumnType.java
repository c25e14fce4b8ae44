/*
 * Lists two header column kinds for the session sequence table, each with a display name returned
 * by toString and a short prefix returned by getDisplayPrefix.
 */
package com.xk72.charles.gui.session.tables;

public enum ExtensibleSessionSequenceTableModel$ColumnType {
    REQUEST_HEADER("请求头", "Req"),
    RESPONSE_HEADER("响应头", "Res");

    private final String name;

    private final String prefix;

    private ExtensibleSessionSequenceTableModel$ColumnType(final String name, final String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public final String getDisplayPrefix() {
        return this.prefix;
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
