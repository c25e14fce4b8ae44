package com.elnera;

import java.io.DataInput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 读取AMF3值(AMF0中的0x11标记之后)。引用表在每个标头块或消息体开始时重置。
 */
final class AMF3Input {

    /**
     * Class names whose externalizable body is a single "source" value; the serializer matches the
     * same constants when writing.
     */
    static final String ARRAY_COLLECTION = "flex.messaging.io.ArrayCollection";
    static final String ARRAY_LIST = "flex.messaging.io.ArrayList";
    static final String OBJECT_PROXY = "flex.messaging.io.ObjectProxy";

    private final DataInput in;
    /**
     * Three reference tables, each filled in order of first appearance: strings, complex values
     * (arrays, objects, dates, XML, byte arrays, vectors, dictionaries) and object traits.
     */
    private final List<String> strings = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final List<Object[]> traits = new ArrayList<>();

    AMF3Input(DataInput in) {
        this.in = in;
    }

    /**
     * Reads one marker byte and then its value. An unknown marker throws, because its length
     * cannot be known and the rest of the stream could not stay aligned.
     */
    Object readValue() throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 0x00:
                return new AMFUndefined();
            case 0x01:
                return null;
            case 0x02:
                return Boolean.FALSE;
            case 0x03:
                return Boolean.TRUE;
            case 0x04:
                // Shifting left and then arithmetic right by 3 sign-extends bit 28: 0x1FFFFFFF
                // becomes -1, and 0x0FFFFFFF stays 268435455.
                return (readU29() << 3) >> 3; // 29位有符号
            case 0x05:
                return in.readDouble();
            case 0x06:
                return readString();
            case 0x07:
            // Both XML markers give an AMFXml, so the serializer writes either one back as 0x0B.
            case 0x0B:
                return readXml();
            case 0x08:
                return readDate();
            case 0x09:
                return readArray();
            case 0x0A:
                return readObject();
            case 0x0C:
                return readByteArray();
            case 0x0D:
            case 0x0E:
            case 0x0F:
            case 0x10:
                return readVector(marker);
            case 0x11:
                return readDictionary();
            default:
                throw new AMFException("AMF3包含无法识别的类型: " + marker);
        }
    }

    /**
     * Up to three bytes carry 7 bits each, and a set high bit means another byte follows. A fourth
     * byte carries a full 8 bits. Bytes 0x81 0x00 give 128, and the largest result is 0x1FFFFFFF.
     */
    private int readU29() throws IOException {
        int value = 0;
        for (int i = 0; i < 3; i++) {
            int b = in.readUnsignedByte();
            if ((b & 0x80) == 0) {
                return (value << 7) | b;
            }
            value = (value << 7) | (b & 0x7f);
        }
        return (value << 8) | in.readUnsignedByte();
    }

    String readString() throws IOException {
        int ref = readU29();
        // A clear low bit means a reference, so ref 0x04 is string table entry 2. Otherwise ref >>
        // 1 is the byte length.
        if ((ref & 1) == 0) {
            return (String) lookup(strings, ref >> 1, "字符串");
        }
        int len = ref >> 1;
        // The empty string is never added to the table, so references never count it.
        if (len == 0) {
            return "";
        }
        String s = new String(AMFInputStream.readBytes(in, len), StandardCharsets.UTF_8);
        strings.add(s);
        return s;
    }

    private Object lookup(List<?> table, int index, String what) throws AMFException {
        if (index < 0 || index >= table.size()) {
            throw new AMFException("无效的" + what + "引用: " + index);
        }
        return table.get(index);
    }

    private Object readXml() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        AMFXml xml = new AMFXml(new String(AMFInputStream.readBytes(in, ref >> 1), StandardCharsets.UTF_8));
        objects.add(xml);
        return xml;
    }

    private Object readDate() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        // The time arrives as milliseconds in a double. No time zone is sent, so the offset stays
        // 0.
        AMFDate date = new AMFDate(new Date((long) in.readDouble()));
        objects.add(date);
        return date;
    }

    private Object readByteArray() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        byte[] bytes = AMFInputStream.readBytes(in, ref >> 1);
        objects.add(bytes);
        return bytes;
    }

    /** 只有密集部分时为数组, 有关联部分时为混合数组(密集元素以 "0".."n-1" 为键) */
    private Object readArray() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        int count = ref >> 1;
        String key = readString();
        if (key.isEmpty()) {
            AMFArray array = new AMFArray();
            array.amf3 = true;
            // The array is registered before its elements are read, so a nested element that
            // refers back to it resolves to this array.
            objects.add(array);
            for (int i = 0; i < count; i++) {
                array.add(readValue());
            }
            return array;
        }
        // Any associative pairs come first and end at the empty key. The count then applies to the
        // dense part, stored under "0".."count-1".
        AMFMixedArray mixed = new AMFMixedArray();
        mixed.amf3 = true;
        objects.add(mixed);
        for (; !key.isEmpty(); key = readString()) {
            mixed.put(key, readValue());
        }
        for (int i = 0; i < count; i++) {
            mixed.put(String.valueOf(i), readValue());
        }
        return mixed;
    }

    private Object readObject() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        Object[] t; // {类名, 可外部化, 动态, 密封成员名}
        // With bit 1 clear, ref >> 2 indexes an earlier traits entry. With it set, bit 2 means
        // externalizable, bit 3 means dynamic, and ref >> 4 is the number of sealed names. For
        // example, 0x2B is inline and dynamic with two sealed names.
        if ((ref & 2) == 0) {
            t = (Object[]) lookup(traits, ref >> 2, "特征");
        } else {
            boolean externalizable = (ref & 4) != 0;
            boolean dynamic = (ref & 8) != 0;
            String className = readString();
            // Externalizable traits carry no member names, because the class reads its own body.
            String[] sealed = new String[externalizable ? 0 : ref >> 4];
            for (int i = 0; i < sealed.length; i++) {
                sealed[i] = readString();
            }
            t = new Object[] {className, externalizable, dynamic, sealed};
            traits.add(t);
        }
        String className = (String) t[0];
        AMFMixedArray object = className.isEmpty() ? new AMFObject() : new AMFTypedObject(new AMFClassAlias(className));
        object.amf3 = true;
        // The object is registered before its members are read, so self references resolve and
        // table indices match the order the writer assigns.
        objects.add(object);
        if ((Boolean) t[1]) {
            readExternal(className, object);
            return object;
        }
        // All sealed names came with the traits. Their values follow in the same order, then
        // dynamic pairs until the empty key.
        String[] sealed = (String[]) t[3];
        object.sealedCount = sealed.length;
        object.dynamic = (Boolean) t[2];
        for (String name : sealed) {
            object.put(name, readValue());
        }
        if (object.dynamic) {
            for (String key = readString(); !key.isEmpty(); key = readString()) {
                object.put(key, readValue());
            }
        }
        return object;
    }

    /** 可外部化类: Flex集合与代理, 以及BlazeDS的精简消息(DSK/DSA/DSC) */
    private void readExternal(String className, AMFMixedArray object) throws IOException {
        switch (className) {
            case ARRAY_COLLECTION:
            case ARRAY_LIST:
            case OBJECT_PROXY:
                object.put("source", readValue());
                return;
            case "DSK":
            case "DSA":
            case "DSC":
                break;
            default:
                throw new AMFException("无法读取可外部化的类: " + className);
        }
        // 按完整的消息类写出; 读取顺序: AbstractMessage, AsyncMessage, 然后各自的子类
        String fullName = className.equals("DSK") ? "flex.messaging.messages.AcknowledgeMessage"
            : className.equals("DSA") ? "flex.messaging.messages.AsyncMessage" : "flex.messaging.messages.CommandMessage";
        ((AMFTypedObject) object).getClassDefinition().setName(fullName);
        // Three groups of flag bytes follow, one per message layer. Each set bit means one value
        // follows, read in bit order.
        List<Integer> flags = readFlags();
        for (int i = 0; i < flags.size(); i++) {
            int f = flags.get(i);
            int reserved = 0;
            // In the first byte, bits 0-6 are body through timeToLive. In the second byte, bits 0
            // and 1 are the client and message ids sent as 16 raw bytes.
            if (i == 0) {
                String[] names = {"body", "clientId", "destination", "headers", "messageId", "timestamp", "timeToLive"};
                for (int bit = 0; bit < names.length; bit++) {
                    if ((f & (1 << bit)) != 0) {
                        object.put(names[bit], readValue());
                    }
                }
                reserved = 7;
            } else if (i == 1) {
                if ((f & 1) != 0) {
                    object.put("clientId", uuid(readValue()));
                }
                if ((f & 2) != 0) {
                    object.put("messageId", uuid(readValue()));
                }
                reserved = 2;
            }
            // Bits not mapped here, from the reserved count up to bit 5, still have a value in the
            // stream. That value is read and dropped to keep later fields aligned.
            skipFlags(f, reserved);
        }
        flags = readFlags();
        for (int i = 0; i < flags.size(); i++) {
            int f = flags.get(i);
            int reserved = 0;
            if (i == 0) {
                if ((f & 1) != 0) {
                    object.put("correlationId", readValue());
                }
                // Bit 1 is the byte form of the same id. If both bits are set, the byte form
                // replaces the first value.
                if ((f & 2) != 0) {
                    object.put("correlationId", uuid(readValue()));
                }
                reserved = 2;
            }
            skipFlags(f, reserved);
        }
        // The DSA form ends after the second group. The other forms have a third group, which for
        // DSC holds operation at bit 0.
        flags = className.equals("DSA") ? new ArrayList<>() : readFlags();
        for (int i = 0; i < flags.size(); i++) {
            int f = flags.get(i);
            int reserved = 0;
            if (i == 0 && className.equals("DSC")) {
                if ((f & 1) != 0) {
                    object.put("operation", readValue());
                }
                reserved = 1;
            }
            skipFlags(f, reserved);
        }
    }

    /**
     * Bit 7 of each flag byte means another flag byte follows, so a single byte with bit 7 clear
     * ends the group.
     */
    private List<Integer> readFlags() throws IOException {
        List<Integer> flags = new ArrayList<>();
        int f;
        do {
            f = in.readUnsignedByte();
            flags.add(f);
        } while ((f & 0x80) != 0);
        return flags;
    }

    private void skipFlags(int flags, int reserved) throws IOException {
        for (int bit = reserved; bit < 6; bit++) {
            if (((flags >> bit) & 1) != 0) {
                readValue();
            }
        }
    }

    /**
     * Only a 16-byte array becomes text, and anything else is returned as read. Hyphens go before
     * bytes 4, 6, 8 and 10, giving groups of 8-4-4-4-12 uppercase hex digits.
     */
    private static Object uuid(Object value) {
        if (!(value instanceof byte[]) || ((byte[]) value).length != 16) {
            return value;
        }
        StringBuilder sb = new StringBuilder();
        byte[] b = (byte[]) value;
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    private Object readVector(int marker) throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        int count = ref >> 1;
        AMFArray vector = new AMFArray();
        vector.amf3 = true;
        vector.vectorMarker = marker;
        // A nonzero byte marks a fixed-length vector.
        vector.fixedVector = in.readUnsignedByte() != 0;
        objects.add(vector);
        // Only the object vector carries a type name, which comes before the elements.
        if (marker == 0x10) {
            vector.vectorType = readString();
        }
        for (int i = 0; i < count; i++) {
            switch (marker) {
                case 0x0D:
                    vector.add(in.readInt());
                    break;
                case 0x0E:
                    // The value is unsigned 32-bit, so the masked long keeps 0xFFFFFFFF as
                    // 4294967295 rather than -1.
                    vector.add(in.readInt() & 0xffffffffL);
                    break;
                case 0x0F:
                    vector.add(in.readDouble());
                    break;
                default:
                    vector.add(readValue());
            }
        }
        return vector;
    }

    /** 字典的键以文本形式保存 */
    private Object readDictionary() throws IOException {
        int ref = readU29();
        if ((ref & 1) == 0) {
            return lookup(objects, ref >> 1, "对象");
        }
        AMFMixedArray dictionary = new AMFMixedArray();
        dictionary.amf3 = true;
        objects.add(dictionary);
        // The weak-keys byte is read only to keep the stream aligned.
        in.readUnsignedByte(); // 弱键标志
        for (int i = ref >> 1; i > 0; i--) {
            // Java evaluates arguments left to right, so the key is read before its value. Keys
            // with the same text collapse into one entry, and the later value wins.
            dictionary.put(String.valueOf(readValue()), readValue());
        }
        return dictionary;
    }
}
