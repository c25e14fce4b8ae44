package com.xk72.proxy;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of header fields. Names compare case-insensitively; a name may occur more than
 * once, and the order of the fields is kept as received.
 */
public class Fields implements Cloneable {

    /**
     * Parallel lists: index i of names and index i of values form one field. Every change must
     * touch both lists at the same index.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    public String getFieldValue(int index) {
        return values.get(index);
    }

    public List<String> getFieldNames() {
        // Returns the live list, not a copy. Adding or removing through it alone breaks the
        // pairing with values.
        return names;
    }

    public List<String> getFieldValues() {
        return values;
    }

    public void addField(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public void setField(int index, String name, String value) {
        names.set(index, name);
        values.set(index, value);
    }

    /** Replaces the first field of this name and drops the others; adds it when absent. */
    public void setField(String name, String value) {
        int index = indexOf(name);
        if (index == -1) {
            addField(name, value);
        } else {
            setField(index, name, value);
            // Walks down from the end, so removing a field does not shift indexes still to be
            // visited. It stops above index, so the field just replaced is kept.
            for (int i = names.size() - 1; i > index; i--) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    removeField(i);
                }
            }
        }
    }

    public void removeField(int index) {
        names.remove(index);
        values.remove(index);
    }

    /** Removes every field of this name; returns whether any was there. */
    public boolean removeField(String name) {
        boolean removed = false;
        // Walks backwards for the same reason as setField: removals do not shift the indexes still
        // ahead.
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) {
                removeField(i);
                removed = true;
            }
        }
        return removed;
    }

    public int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the first field of this name, or null. */
    public String getField(String name) {
        int index = indexOf(name);
        return index == -1 ? null : values.get(index);
    }

    /** The values of every field of this name in order, or null when there is none. */
    public String[] getFieldValues(String name) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                found.add(values.get(i));
            }
        }
        // No match gives null, not an empty array.
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    /** The numeric value of the first field of this name, or -1 when absent or not a number. */
    public long getLongField(String name) {
        String value = getField(name);
        if (value != null) {
            try {
                // Spaces around the digits are allowed: " 42 " gives 42.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return -1;
    }

    public String getHost() {
        return getField("Host");
    }

    public void setHost(String host) {
        setField("Host", host);
    }

    /** All Cookie values joined as one header value, or null. */
    public String getCookies() {
        String[] cookies = getFieldValues("Cookie");
        // For example, two Cookie fields "a=1" and "b=2" give "a=1; b=2".
        return cookies == null ? null : String.join("; ", cookies);
    }

    /** The head as sent: every field as one line, then the empty line. */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        writeTo(out);
        return out.toByteArray();
    }

    protected void writeTo(ByteArrayOutputStream out) {
        for (int i = 0; i < names.size(); i++) {
            String value = values.get(i);
            // A null value is written as the name followed by a bare colon.
            writeLine(out, value == null ? names.get(i) + ":" : names.get(i) + ": " + value);
        }
        writeLine(out, "");
    }

    protected static void writeLine(ByteArrayOutputStream out, String line) {
        // Characters that ISO-8859-1 cannot hold are written as '?'.
        out.writeBytes(line.getBytes(StandardCharsets.ISO_8859_1));
        out.write('\r');
        out.write('\n');
    }

    /** The size of a header value on the wire (UTF-8); 0 for null. */
    public static int byteLength(String s) {
        return s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public Fields clone() {
        try {
            Fields copy = (Fields) super.clone();
            // The lists are copied, so fields added to or removed from the clone do not affect the
            // original. The strings are shared, and they are immutable.
            copy.names = new ArrayList<>(names);
            copy.values = new ArrayList<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString() {
        // ISO-8859-1 maps each byte back to one char, so this gives back exactly the bytes
        // toByteArray wrote.
        return new String(toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
