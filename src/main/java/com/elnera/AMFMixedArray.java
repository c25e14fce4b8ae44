package com.elnera;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按插入顺序保存键值的关联数组(AMF0 ECMA数组); 对象和类型化对象的基类。
 */
public class AMFMixedArray implements AMFValue {

    /**
     * LinkedHashMap keeps insertion order, and this is the order entries are written. Putting an
     * existing key keeps its original place.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    // 读自AMF3时的特征, 序列化时按原样写回
    boolean amf3;
    /**
     * These fields only matter when amf3 is set. The first sealedCount keys become sealed members
     * and the rest become dynamic ones.
     */
    boolean dynamic = true;
    int sealedCount;

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /** 键的副本, 遍历时可以修改数组 */
    public List<String> getKeysInOrder() {
        return new ArrayList<>(values.keySet());
    }

    public int size() {
        return values.size();
    }

    public boolean isAMF3() {
        return amf3;
    }

    @Override
    public String getType() {
        return "混合数组";
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
