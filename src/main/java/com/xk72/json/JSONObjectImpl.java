package com.xk72.json;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A JSONObject that keeps its keys in insertion order (also when written), so a body shows as sent.
 */
public class JSONObjectImpl extends JSONObject {
    /**
     * Keys in insertion order. It holds exactly the keys that have a value, and put and remove
     * keep it in step with the map.
     */
    private final List<String> order = new ArrayList<>();

    @Override
    public JSONObject put(String key, Object value) {
        boolean had = has(key);
        super.put(key, value);
        // org.json's put drops the key when the value is null, so the key leaves the order too.
        // Putting an existing key again keeps its place.
        if (value == null) {
            order.remove(key);
        } else if (!had) {
            order.add(key);
        }
        return this;
    }

    @Override
    public Object remove(String key) {
        order.remove(key);
        return super.remove(key);
    }

    /** Puts the value under the key and places the key at the index. */
    public void set(String key, int index, Object value) {
        put(key, value == null ? JSONObject.NULL : value);
        order.remove(key);
        // The index is clamped to 0..size: index 9 with three other keys places the key last, and
        // -1 places it first.
        order.add(Math.max(0, Math.min(index, order.size())), key);
    }

    public int indexOf(String key) {
        return order.indexOf(key);
    }

    @Override
    public Set<String> keySet() {
        return new LinkedHashSet<>(order);
    }

    @Override
    public Iterator<String> keys() {
        return keySet().iterator();
    }

    @Override
    protected Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
        for (String key : order) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, opt(key)));
        }
        return entries;
    }
}
