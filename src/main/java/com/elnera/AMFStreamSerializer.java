package com.elnera;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把AMF包写成AMF0; 读自AMF3的容器(以及字节数组)经0x11标记写成AMF3。
 * AMF3中的对象按标识写引用, 字符串与特征总是内联。
 */
public class AMFStreamSerializer implements AMFSerializer {

    /**
     * This is the AMF3 object reference table, keyed by identity. It stays null until the first
     * 0x11 value and is cleared before the headers and before each body, so no index refers across
     * bodies.
     */
    private Map<Object, Integer> amf3Objects;

    @Override
    public void serialize(AMFMessage message, OutputStream os) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        // The version, header count and body count are 16-bit fields.
        out.writeShort(message.getVersion());
        out.writeShort(message.getHeaders().size());
        amf3Objects = null;
        for (AMFHeader header : message.getHeaders()) {
            writeUTF(out, header.getName());
            out.writeBoolean(header.isRequired());
            writeWithLength(out, header.getData());
        }
        out.writeShort(message.getBodies().size());
        for (AMFBody body : message.getBodies()) {
            amf3Objects = null;
            writeUTF(out, body.getTarget() == null ? "null" : body.getTarget());
            writeUTF(out, body.getResponse() == null ? "null" : body.getResponse());
            writeWithLength(out, body.getData());
        }
        out.flush();
    }

    /**
     * Each header and body value is preceded by its 32-bit byte length, so the value is buffered
     * first to learn its size.
     */
    private void writeWithLength(DataOutputStream out, Object data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        writeValue(d, data);
        d.flush();
        out.writeInt(buf.size());
        buf.writeTo(out);
    }

    private static void writeUTF(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length prefix is 16 bits, so more than 65535 UTF-8 bytes cannot be written.
        if (b.length > 0xffff) {
            throw new AMFException("字符串过长: " + b.length);
        }
        out.writeShort(b.length);
        out.write(b);
    }

    private static void writeLongUTF(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /** 一个AMF0值, 不带外层长度 */
    public void writeValue(DataOutputStream out, Object value) throws IOException {
        // The order of tests matters. AMF3-flagged containers must be caught before the generic
        // AMFMixedArray and List branches, and AMFTypedObject before its supertype AMFObject.
        if (value == null || value instanceof AMFNullValue) {
            out.writeByte(5);
        } else if (value instanceof AMFUndefined) {
            out.writeByte(6);
        } else if (value instanceof Boolean) {
            out.writeByte(1);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Number) {
            // Every Number, including Integer and Long, becomes an 8-byte double.
            out.writeByte(0);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String || value instanceof AMFString) {
            String s = value.toString();
            // Strings over 65535 UTF-8 bytes switch to long-string marker 12, which has a 32-bit
            // length.
            if (s.getBytes(StandardCharsets.UTF_8).length > 0xffff) {
                out.writeByte(12);
                writeLongUTF(out, s);
            } else {
                out.writeByte(2);
                writeUTF(out, s);
            }
        } else if (value instanceof AMFDate) {
            AMFDate date = (AMFDate) value;
            out.writeByte(11);
            out.writeDouble(date.getDate().getTime());
            // The time zone is written in minutes with the sign flipped, so an offset of 3600000
            // ms is written as -60.
            out.writeShort(-date.getTimeZoneOffset() / 60000);
        } else if (value instanceof AMFXml) {
            out.writeByte(15);
            writeLongUTF(out, ((AMFXml) value).getValue());
        } else if (value instanceof AMFReference) {
            out.writeByte(7);
            out.writeShort(((AMFReference) value).getIndex());
        } else if (value instanceof AMFScriptObject) {
            out.writeByte(13);
        } else if (value instanceof byte[] || (value instanceof AMFMixedArray && ((AMFMixedArray) value).amf3)
            || (value instanceof AMFArray && ((AMFArray) value).amf3)) {
            // Byte arrays have no AMF0 form, so they always go through AMF3. The table is created
            // lazily and shared by every AMF3 value in the same header block or body.
            out.writeByte(17);
            if (amf3Objects == null) {
                amf3Objects = new IdentityHashMap<>();
            }
            writeAMF3(out, value);
        } else if (value instanceof AMFMixedArray) {
            AMFMixedArray map = (AMFMixedArray) value;
            if (map instanceof AMFTypedObject) {
                out.writeByte(16);
                writeUTF(out, ((AMFTypedObject) map).getClassDefinition().getName());
            } else if (map instanceof AMFObject) {
                out.writeByte(3);
            } else {
                // An ECMA array also carries its entry count. All three kinds end with an empty
                // key and marker 9.
                out.writeByte(8);
                out.writeInt(map.size());
            }
            for (String key : map.getKeysInOrder()) {
                writeUTF(out, key);
                writeValue(out, map.get(key));
            }
            writeUTF(out, "");
            out.writeByte(9);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.writeByte(10);
            out.writeInt(list.size());
            for (Object o : list) {
                writeValue(out, o);
            }
        } else if (value instanceof Date) {
            // A plain Date is written with a zero offset.
            writeValue(out, new AMFDate((Date) value));
        } else {
            throw new AMFException("无法序列化的类型: " + value.getClass().getName());
        }
    }

    private static void writeU29(DataOutputStream out, int v) throws IOException {
        // Masking to 29 bits encodes negatives in two's complement, so -1 becomes 0x1FFFFFFF and
        // is written FF FF FF FF. The value 300 is written 0x82 0x2C.
        v &= 0x1fffffff;
        if (v < 0x80) {
            out.writeByte(v);
        } else if (v < 0x4000) {
            out.writeByte((v >> 7) | 0x80);
            out.writeByte(v & 0x7f);
        } else if (v < 0x200000) {
            out.writeByte((v >> 14) | 0x80);
            out.writeByte(((v >> 7) & 0x7f) | 0x80);
            out.writeByte(v & 0x7f);
        } else {
            // In the four-byte form, the last byte carries 8 bits rather than 7.
            out.writeByte((v >> 22) | 0x80);
            out.writeByte(((v >> 15) & 0x7f) | 0x80);
            out.writeByte(((v >> 8) & 0x7f) | 0x80);
            out.writeByte(v & 0xff);
        }
    }

    private static void writeString3(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // Strings are always written inline and never as references. The empty string is the U29
        // value 1.
        writeU29(out, (b.length << 1) | 1);
        out.write(b);
    }

    /** 已写过的对象写成引用; 否则登记并返回false */
    private boolean writeObjectRef(DataOutputStream out, Object value) throws IOException {
        // Indices follow registration order. Each container registers before its children, which
        // is the same order the reader fills its table.
        Integer index = amf3Objects.get(value);
        if (index != null) {
            writeU29(out, index << 1);
            return true;
        }
        amf3Objects.put(value, amf3Objects.size());
        return false;
    }

    private void writeAMF3(DataOutputStream out, Object value) throws IOException {
        // An AMFReference is replaced by its value before anything is written.
        if (value instanceof AMFReference) {
            value = ((AMFReference) value).getValue();
        }
        if (value instanceof AMFString) {
            value = value.toString();
        }
        if (value instanceof AMFUndefined) {
            out.writeByte(0x00);
        } else if (value == null || value instanceof AMFNullValue) {
            out.writeByte(0x01);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 0x03 : 0x02);
        } else if ((value instanceof Integer || value instanceof Short || value instanceof Byte)
            && ((Number) value).intValue() >= -(1 << 28) && ((Number) value).intValue() < (1 << 28)) {
            // Only Integer, Short and Byte values within -2^28..2^28-1 use the integer marker.
            // 268435456 and any Long fall through to a double.
            out.writeByte(0x04);
            writeU29(out, ((Number) value).intValue());
        } else if (value instanceof Number) {
            out.writeByte(0x05);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof String) {
            out.writeByte(0x06);
            writeString3(out, (String) value);
        } else if (value instanceof AMFXml) {
            out.writeByte(0x0B);
            if (!writeObjectRef(out, value)) {
                writeString3(out, ((AMFXml) value).getValue());
            }
        } else if (value instanceof AMFDate || value instanceof Date) {
            out.writeByte(0x08);
            if (!writeObjectRef(out, value)) {
                // The 0x01 is the U29 inline flag with no payload, and the milliseconds follow it.
                // The time zone offset is not written.
                out.writeByte(0x01);
                out.writeDouble(value instanceof Date ? ((Date) value).getTime() : ((AMFDate) value).getDate().getTime());
            }
        } else if (value instanceof byte[]) {
            out.writeByte(0x0C);
            if (!writeObjectRef(out, value)) {
                writeU29(out, (((byte[]) value).length << 1) | 1);
                out.write((byte[]) value);
            }
        } else if (value instanceof AMFArray && ((AMFArray) value).vectorMarker != 0) {
            // Vectors must be caught before the List branch, because AMFArray is a List.
            writeVector(out, (AMFArray) value);
        } else if (value instanceof List) {
            out.writeByte(0x09);
            if (!writeObjectRef(out, value)) {
                List<?> list = (List<?>) value;
                writeU29(out, (list.size() << 1) | 1);
                // The empty key 0x01 signals that there is no associative part.
                out.writeByte(0x01);
                for (Object o : list) {
                    writeAMF3(out, o);
                }
            }
        } else if (value instanceof AMFTypedObject || value instanceof AMFObject) {
            writeObject3(out, (AMFMixedArray) value);
        } else if (value instanceof AMFMixedArray) {
            // 关联部分在前, 连续的数字键 "0".."n-1" 为密集部分
            AMFMixedArray map = (AMFMixedArray) value;
            out.writeByte(0x09);
            if (!writeObjectRef(out, value)) {
                List<String> keys = map.getKeysInOrder();
                int dense = 0;
                // The dense length is the run of keys "0", "1", ... starting at zero. For example,
                // keys "0", "1", "3", "a" give 2, and "3" and "a" go in the associative part.
                while (keys.contains(String.valueOf(dense))) {
                    dense++;
                }
                writeU29(out, (dense << 1) | 1);
                for (String key : keys) {
                    if (!isDenseKey(key, dense)) {
                        writeString3(out, key);
                        writeAMF3(out, map.get(key));
                    }
                }
                out.writeByte(0x01);
                for (int i = 0; i < dense; i++) {
                    writeAMF3(out, map.get(String.valueOf(i)));
                }
            }
        } else {
            throw new AMFException("无法序列化的类型: " + value.getClass().getName());
        }
    }

    private static boolean isDenseKey(String key, int dense) {
        try {
            int i = Integer.parseInt(key);
            // The text must round-trip, so "01" parses to 1 but still stays an associative key.
            return i >= 0 && i < dense && key.equals(String.valueOf(i));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void writeObject3(DataOutputStream out, AMFMixedArray object) throws IOException {
        out.writeByte(0x0A);
        if (writeObjectRef(out, object)) {
            return;
        }
        String className = object instanceof AMFTypedObject ? ((AMFTypedObject) object).getClassDefinition().getName() : "";
        if (className.equals(AMF3Input.ARRAY_COLLECTION) || className.equals(AMF3Input.ARRAY_LIST)
            || className.equals(AMF3Input.OBJECT_PROXY)) {
            // Traits 0x07 mean an inline object with inline traits, externalizable, and no sealed
            // names. The body is only the source value, as the reader expects.
            out.writeByte(0x07);
            writeString3(out, className);
            writeAMF3(out, object.get("source"));
            return;
        }
        List<String> keys = object.getKeysInOrder();
        // sealedCount is clamped, and an out-of-range value makes every key sealed.
        int sealed = object.sealedCount < 0 || object.sealedCount > keys.size() ? keys.size() : object.sealedCount;
        // Keys beyond the sealed ones can only be sent as dynamic members. For example, two sealed
        // names with dynamic set give (2 << 4) | 8 | 3 = 0x2B.
        boolean dynamic = object.dynamic || sealed < keys.size();
        writeU29(out, (sealed << 4) | (dynamic ? 0x08 : 0) | 0x03);
        // Traits are always written inline, so every object repeats its class name and member
        // names.
        writeString3(out, className);
        for (int i = 0; i < sealed; i++) {
            writeString3(out, keys.get(i));
        }
        // All sealed names are written first, then their values in the same order.
        for (int i = 0; i < sealed; i++) {
            writeAMF3(out, object.get(keys.get(i)));
        }
        if (dynamic) {
            for (int i = sealed; i < keys.size(); i++) {
                writeString3(out, keys.get(i));
                writeAMF3(out, object.get(keys.get(i)));
            }
            out.writeByte(0x01);
        }
    }

    private void writeVector(DataOutputStream out, AMFArray vector) throws IOException {
        out.writeByte(vector.vectorMarker);
        if (writeObjectRef(out, vector)) {
            return;
        }
        writeU29(out, (vector.size() << 1) | 1);
        out.writeBoolean(vector.fixedVector);
        if (vector.vectorMarker == 0x10) {
            writeString3(out, vector.vectorType == null ? "" : vector.vectorType);
        }
        for (Object o : vector) {
            switch (vector.vectorMarker) {
                case 0x0D:
                case 0x0E:
                    // Int and uint vectors both write the low 32 bits, so 4294967295L is written
                    // as FF FF FF FF.
                    out.writeInt((int) ((Number) o).longValue());
                    break;
                case 0x0F:
                    out.writeDouble(((Number) o).doubleValue());
                    break;
                default:
                    writeAMF3(out, o);
            }
        }
    }
}
