package com.xk72.protobuf;

import com.google.protobuf.Descriptors.FileDescriptor;

import java.util.List;

/**
 * 注册表中的一项: 一个描述符集文件(名称)以及由它新建的 .proto 文件描述符。
 */
public final class DescriptorEntry {

    public final String name;
    private final List<FileDescriptor> files;

    /**
     * Package-private, so entries are made by the registry.
     */
    DescriptorEntry(String name, List<FileDescriptor> files) {
        this.name = name;
        this.files = files;
    }

    /**
     * Returns the list the entry was built with, not a copy.
     */
    public List<FileDescriptor> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return name;
    }
}
