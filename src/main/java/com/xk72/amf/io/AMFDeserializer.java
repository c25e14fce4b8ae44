package com.xk72.amf.io;

import com.elnera.AMFDecoder;
import com.google.protobuf.dqaG;

import java.io.IOException;

/**
 * 读取FLV脚本数据标记: 不带AMF包头的AMF0值序列, 如 "onMetaData" 后跟一个ECMA数组。
 */
public class AMFDeserializer {

    public dqaG deserialize(byte[] data) throws IOException {
        return new dqaG(new AMFDecoder().decodeValues(data));
    }
}
