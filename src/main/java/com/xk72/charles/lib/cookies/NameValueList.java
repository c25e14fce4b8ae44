package com.xk72.charles.lib.cookies;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 ';' 分隔的有序 name=value 列表(Cookie 与 Set-Cookie 头)。
 */
public class NameValueList {

    private final List<NameValue> items = new ArrayList<>();

    /** 名称和值去掉首尾空白; 空段被跳过 */
    public static NameValueList parse(String header) {
        NameValueList list = new NameValueList();
        if (header == null) {
            return list;
        }
        // Order is kept. A segment without '=' becomes a flag with a null value, so "a=1; Secure"
        // gives a=1 and Secure.
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq < 0) {
                list.add(new NameValue(p, null));
            } else {
                // Only the first '=' splits, so a value may hold '=': "t=a=b" gives t and a=b.
                list.add(new NameValue(p.substring(0, eq).trim(), p.substring(eq + 1).trim()));
            }
        }
        return list;
    }

    public static String format(NameValueList list) {
        StringBuilder sb = new StringBuilder();
        for (NameValue nv : list.items) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(nv);
        }
        return sb.toString();
    }

    public NameValue get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void add(NameValue nv) {
        items.add(nv);
    }

    public void addAll(NameValueList other) {
        items.addAll(other.items);
    }

    public boolean remove(NameValue nv) {
        // NameValue does not override equals, so only the same instance is removed.
        return items.remove(nv);
    }

    /** 属性名不区分大小写 */
    public NameValue findByName(String name) {
        for (NameValue nv : items) {
            // The first match in list order wins.
            if (nv.getName().equalsIgnoreCase(name)) {
                return nv;
            }
        }
        return null;
    }

    public List<NameValue> getItems() {
        // This is the live list, so changes to it change this object.
        return items;
    }

    @Override
    public String toString() {
        return format(this);
    }
}
