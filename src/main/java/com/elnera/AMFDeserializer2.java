package com.elnera;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 将字节反序列化为AMF包
 */
public class AMFDeserializer2 implements AMFParser {

    protected AMFInputStream reader;
    private List<AMFValue> references;
    private boolean checkTrailingBytes;
    private AMF3Input amf3;


    /**
     * Wraps the whole array as a stream; parsing rules are the same as for any other input.
     */
    public final AMFMessage deserialize(byte[] bytes) throws IOException{
        return deserialize(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads headers and then bodies from the stream, in that order. With trailing-byte checking
     * on, any bytes left after the last body make it fail. The reader is closed only when parsing
     * succeeds.
     */
    public AMFMessage deserialize(InputStream in) throws IOException{
        AMFMessage amfPacket = new AMFMessage();
        reader = new AMFInputStream(in);
        this.readHeaders(amfPacket);
        this.readBodies(amfPacket);

        // 检查多余字节
        if (isCheckTrailingBytes()) {
            int extraByteCount = 0;
            try {
                // Counting ends when the read throws EOFException. The count is checked only in
                // that catch.
                while (reader.readUnsignedByte() != -1) {
                    extraByteCount++;
                }
            } catch(EOFException ex) {  // NOSONAR
                if (extraByteCount > 0) {
                    throw new AMFException(extraByteCount + " 反序列化后的多余字节");
                }
            }
        }

        reader.close();
        return amfPacket;
    }

    //初始化引用
    protected void initReferences() {
        references = new ArrayList<>();
        amf3 = null;
    }

    //读取协议头
    private void readHeaders(AMFMessage amfPacket) throws IOException {
        // Only versions 0 and 3 are accepted; any other value is treated as non-AMF data.
        int version = reader.readUnsignedShort();
        if(version != 0 && version != 3){
            throw new NotAMFException("不支持的AMF版本或数据损坏: " + version );
        }
        amfPacket.setVersion(version);

        // The count is read as a signed short, so a raw value above 32767 comes out negative and
        // is rejected.
        int total = reader.readShort();
        if (total < 0) {
            throw new NotAMFException("无效的标头计数, 可能不是AMF或损坏的数据");
        }
        // Reset once for all headers, so references and AMF3 state are shared across every header.
        // Bodies reset per body instead.
        initReferences();
        for (int i = 0; i < total; i++){
            String name = this.readString().getValue();
            boolean required = reader.readBoolean();
            // The header byte length is read and ignored; the value is parsed by its type marker
            // instead.
            reader.readInt();
            Object data = readValue();
            amfPacket.addHeader(new AMFHeader(name, required, data));
        }
    }

    //读取协议体
    private void readBodies(AMFMessage amfPacket) throws IOException {
        int total = reader.readShort();
        if (total < 0) {
            throw new NotAMFException("无效的正文计数, 可能不是AMF或损坏的数据");
        }

        for (int i = 0; i < total; i++) {
            initReferences();
            String target;
            try {
                target = this.readString().getValue();
            } catch (EOFException ex) { // NOSONAR
                break;
            }
            String response = this.readString().getValue();
            reader.readInt(); // 未使用
            Object data = readValue();
            amfPacket.addBody(new AMFBody(target, response, data));
        }
    }

    //读取值
    protected final Object readValue() throws IOException {
        int marker = reader.readUnsignedByte();
        return readTypedValue(marker);
    }

    //读取类型值
    protected Object readTypedValue(int marker) throws IOException {
        switch (marker) {
            case 0: // NUMBER
                return this.readNumber();
            case 1: // BOOLEAN
                return this.readBoolean();
            case 2: // STRING
                return this.readString().getValue();
            case 3: // OBJECT
                return this.readObject();
            case 5: // NULL
                return null;
            case 6: // UNDEFINED
                return new AMFUndefined();
            case 7: // REFERENCE
                return this.readReference();
            case 8: // MIXED_ARRAY
                return this.readEcmaArray();
            case 10: // ARRAY
                return this.readStrictArray();
            case 11: // DATE
                return this.readDate();
            case 12: // LONG_STRING
                return AMFInputStream.readLongString(reader);
            case 13:
                return this.newScriptObject();
            case 15: // XML_DOCUMENT
                return this.readXml();
            case 16: // TYPED_OBJECT
                return this.readTypedObject();
            case 17: // AVMPLUS_OBJECT: 后面是AMF3值
                // Created lazily and dropped by initReferences, so one AMF3 reader spans a single
                // header set or a single body.
                if (amf3 == null) {
                    amf3 = new AMF3Input(reader);
                }
                return amf3.readValue();
            default:
                throw new AMFException("AMF包含无法识别的类型: " + marker);
        }
    }


    private void addReference(AMFValue value) {
        references.add(value);
    }

    private AMFObject readObject() throws IOException {
        AMFObject value = new AMFObject();
        fillMixedArray(value);
        return value;
    }

    //填充数组, 直到结束标记(9)
    protected AMFMixedArray fillMixedArray(AMFMixedArray value) throws IOException{
        // Registered before its entries are read, so a nested reference can point back to this
        // container. Indices follow the order in which containers are opened.
        addReference(value);
        String key = readString().getValue();
        // A key is always read before its marker, so the key in front of end marker 9 is consumed
        // as well.
        for (int marker = reader.readUnsignedByte(); marker != 9; marker = reader.readUnsignedByte()){
            value.put(key, readTypedValue(marker));
            key = readString().getValue();
        }
        return value;
    }

    private AMFArray readStrictArray() throws IOException {
        AMFArray value = new AMFArray();
        addReference(value);

        // A negative signed count gives zero iterations.
        long count = reader.readInt();
        for (int i = 0; i<count; i++){
            value.add(readValue());
        }
        return value;
    }

    private AMFMixedArray readEcmaArray() throws IOException {
        // The ECMA array count is ignored; entries run until the end marker.
        reader.readInt();
        AMFMixedArray value = new AMFMixedArray();
        return fillMixedArray(value);
    }

    private AMFTypedObject readTypedObject() throws IOException{
        String className = readString().getValue();
        AMFTypedObject value = new AMFTypedObject(new AMFClassAlias(className));
        fillMixedArray(value);
        return value;
    }

    protected final Double readNumber() throws IOException {
        return reader.readDouble();
    }

    private Boolean readBoolean() throws IOException {
        // Only byte 1 is true; every other value is false.
        return reader.readUnsignedByte() == 1;
    }

    private AMFString readString() throws IOException {
        try {
            // The length is unsigned, so it ranges from 0 to 65535 bytes.
            int length = reader.readUnsignedShort();
            byte[] buffer = new byte[length];
            reader.readFully(buffer);
            return new AMFString(new String(buffer, "UTF-8"));
        } catch (UTFDataFormatException e) {
            return new AMFString(e.toString());
        }
    }

    private String readStringValue() throws IOException{
        return readString().getValue();
    }


    private AMFDate readDate() throws IOException {
        double value = reader.readDouble();
        // 时区偏移(分钟)转换为毫秒
        short timeZoneOffset = reader.readShort();
        // Minutes are negated into milliseconds, e.g. 480 becomes -28800000. A short times 60000
        // always fits in an int.
        int tzOffsetInMilli = -(timeZoneOffset * 60 * 1000);
        // The cast truncates fractional milliseconds toward zero.
        return new AMFDate(new Date((long) value), tzOffsetInMilli);
    }

    private AMFXml readXml() throws IOException {
        try {
            return new AMFXml(AMFInputStream.readLongString(reader));
        } catch (UTFDataFormatException exp) {
            return new AMFXml(exp.toString());
        }
    }

    private AMFReference readReference() throws IOException {
        // An index that is negative or out of range leaves the reference unbound, with a null
        // value and no error.
        short index = reader.readShort();
        AMFReference value = new AMFReference(index);
        if(index >= 0 && index < references.size()){
            value.setValue(references.get(index));
        }
        return value;
    }

    private static AMFScriptObject newScriptObject() {
        return new AMFScriptObject();
    }



    //getter and setter method
    private boolean isCheckTrailingBytes() {
        return checkTrailingBytes;
    }
    private void setCheckTrailingBytes(boolean checkTrailingBytes) {
        this.checkTrailingBytes = checkTrailingBytes;
    }


}
