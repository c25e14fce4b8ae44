package com.elnera;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 解码完整的AMF包, 或不带包头的裸AMF0值序列(如FLV脚本标记、只含一个值的正文)。
 */
public class AMFDecoder extends AMFDeserializer2 {

    public AMFMessage decode(byte[] data) throws IOException {
        return deserialize(data);
    }

    /** 一个值时返回该值, 多个值时返回由它们组成的数组 */
    public Object decodeRaw(byte[] data) throws IOException {
        // A single value is returned bare. Several values are wrapped in a plain, non-AMF3 array.
        List<Object> values = decodeValues(data);
        if (values.size() == 1) {
            return values.get(0);
        }
        AMFArray array = new AMFArray();
        array.addAll(values);
        return array;
    }

    public List<Object> decodeValues(byte[] data) throws NotAMFException {
        // Each call gets a fresh reader and fresh reference tables, so calls never share indices.
        reader = new AMFInputStream(new ByteArrayInputStream(data));
        initReferences();
        List<Object> values = new ArrayList<>();
        try {
            // Values are read until the buffer is used up. Any failure, including runtime
            // exceptions, is reported as not-AMF, and empty input is rejected as well.
            while (reader.available() > 0) {
                values.add(readValue());
            }
        } catch (IOException | RuntimeException e) {
            throw new NotAMFException("不是AMF数据: " + e);
        }
        if (values.isEmpty()) {
            throw new NotAMFException("没有AMF数据");
        }
        return values;
    }
}
