package com.elnera;

import java.util.ArrayList;

/**
 * 严格数组; 读自AMF3 Vector时记下向量标记以便写回。
 */
public class AMFArray extends ArrayList<Object> implements AMFValue {

    boolean amf3;
    /**
     * This is zero for a plain array, or else the vector marker 0x0D-0x10, which also selects how
     * elements are written back.
     */
    int vectorMarker;
    boolean fixedVector;
    String vectorType;

    public boolean isAMF3() {
        return amf3;
    }

    @Override
    public String getType() {
        return vectorMarker != 0 ? "Vector" : "数组";
    }

    // 按标识比较, 引用表和树节点依赖对象标识
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
