/*
 * Lists the content types a transaction viewer can be set to, each carrying the label shown for
 * it.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.KeepName;

/// 查看器内容类型，带显示名称
@KeepName
public enum TransactionViewer$ViewerContentType {
    HTML("HTML"), CSS("CSS"), IMAGE("图像"),
    XML("XML"), JAVASCRIPT("JavaScript"), JSON("JSON"), SWF("SWF"),
    AMF("AMF"), PROTOBUF("协议缓冲区"), URL_ENCODED("URL Encoded"),
    MULTIPART("多部分组成");

    private final String displayName;

    private TransactionViewer$ViewerContentType(String name) {
        displayName = name;
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the display name, so lists and combo boxes that render values by toString show the
     * label rather than the constant name.
     */
    @Override
    public final String toString() {
        return getDisplayName();
    }
}
