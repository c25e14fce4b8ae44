package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.CharlesContext;
import com.xk72.protobuf.DescriptorRegistry2;

/**
 * 查看器共享的注册表: 带内置条目(Google标准类型与"未知"类型)的 DescriptorRegistry2。
 */
final class DefaultDescriptorRegistry extends DescriptorRegistry2 {
    DefaultDescriptorRegistry() {
        // Backed by the file store of the shared application context.
        super(CharlesContext.getInstance().getFileStore());
    }
}
