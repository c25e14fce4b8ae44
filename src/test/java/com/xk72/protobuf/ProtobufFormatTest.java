package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProtobufFormatTest {

    @Test
    void loadsDescriptorSetAndParsesMessages() throws Exception {
        // package t; message M { int32 a = 1; }
        FileDescriptorSet set = FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder()
            .setName("t.proto").setPackage("t").setSyntax("proto3")
            .addMessageType(DescriptorProto.newBuilder().setName("M").addField(FieldDescriptorProto.newBuilder()
                .setName("a").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_INT32).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL))))
            .build();
        DescriptorRegistry2 registry = new DescriptorRegistry2();
        DescriptorEntry entry = registry.addDescriptor("t.desc", new ByteArrayInputStream(set.toByteArray()));
        assertEquals(3, registry.getCatalog().getEntries().length);

        MessageType type = registry.findMessageType("t.M");
        assertEquals("t.M", type.getName());
        List<Message> plain = type.parseStream(new ByteArrayInputStream(new byte[] {0x08, (byte) 0x96, 0x01}), false);
        assertEquals(150, plain.get(0).getField(type.getDescriptor().findFieldByName("a")));
        List<Message> delimited = type.parseStream(new ByteArrayInputStream(new byte[] {0x03, 0x08, (byte) 0x96, 0x01}), true);
        assertEquals(plain, delimited);
        Message fromJson = type.parseReader(JsonFormat.TypeRegistry.getEmptyTypeRegistry(), new StringReader("{\"a\":150}"));
        assertEquals(plain.get(0), fromJson);

        assertTrue(registry.findMessageType(null).isErrorReportable());
        assertThrows(NoSuchMessageTypeException.class, () -> registry.findMessageType("t.Nope"));
        registry.removeDescriptor(entry);
        assertThrows(NoSuchMessageTypeException.class, () -> registry.findMessageType("t.M"));
    }
}
