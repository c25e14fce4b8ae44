package com.xk72.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一个消息类型, 把二进制(可带长度前缀, 连续多条)或JSON正文解析为动态消息。
 */
public class MessageType {

    private final Descriptors.Descriptor descriptor;
    private final boolean errorReportable;

    /**
     * @param errorReportable 为true时(回退用的"未知"类型), 查看器显示先前尝试失败的原因
     */
    public MessageType(Descriptors.Descriptor descriptor, boolean errorReportable) {
        this.descriptor = descriptor;
        this.errorReportable = errorReportable;
    }

    public String getName() {
        return descriptor.getFullName();
    }

    public Descriptors.Descriptor getDescriptor() {
        return descriptor;
    }

    public boolean isErrorReportable() {
        return errorReportable;
    }

    /** 缺少必填字段的消息也保留(buildPartial), 以便查看 */
    public List<Message> parseStream(InputStream in, boolean delimited) throws IOException {
        if (!delimited) {
            // Without length prefixes, the whole stream is read as one message.
            return Collections.singletonList(DynamicMessage.newBuilder(descriptor).mergeFrom(in).buildPartial());
        }
        List<Message> messages = new ArrayList<>();
        while (true) {
            // Each message gets a fresh builder, because merging into one builder would combine
            // the fields of successive messages.
            DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
            // False means the stream ended cleanly before a length prefix. An empty stream
            // therefore gives an empty list.
            if (!builder.mergeDelimitedFrom(in)) {
                return messages;
            }
            messages.add(builder.buildPartial());
        }
    }

    public Message parseReader(JsonFormat.TypeRegistry typeRegistry, Reader reader) throws IOException {
        DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
        // The type registry lets the parser resolve Any fields in the JSON.
        JsonFormat.parser().usingTypeRegistry(typeRegistry).merge(reader, builder);
        return builder.buildPartial();
    }

    @Override
    public String toString() {
        return getName();
    }
}
