package com.xk72.protobuf;

import com.google.protobuf.Descriptors;

import java.util.Collection;

/**
 * 按全名查找消息类型; null或空名给出"未知"类型(所有字段都作为未知字段显示)。
 */
public interface DescriptorRegistry {

    /**
     * Throws NoSuchMessageTypeException when a non-empty name matches no known type.
     */
    MessageType findMessageType(String name) throws NoSuchMessageTypeException;

    /** 所有消息类型(含嵌套类型) */
    Collection<Descriptors.Descriptor> getDescriptors();
}
