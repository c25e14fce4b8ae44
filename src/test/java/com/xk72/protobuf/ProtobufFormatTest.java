package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.xk72.charles.store.DirectoryFileStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProtobufFormatTest {

    // package t; message M { int32 a = 1; }
    private static final FileDescriptorSet SET = FileDescriptorSet.newBuilder().addFile(FileDescriptorProto.newBuilder()
        .setName("t.proto").setPackage("t").setSyntax("proto3")
        .addMessageType(DescriptorProto.newBuilder().setName("M").addField(FieldDescriptorProto.newBuilder()
            .setName("a").setNumber(1).setType(FieldDescriptorProto.Type.TYPE_INT32).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL))))
        .build();

    @Test
    void loadsDescriptorSetAndParsesMessages() throws Exception {
        DescriptorRegistry2 registry = new DescriptorRegistry2();
        DescriptorEntry entry = registry.addDescriptor("t.desc", new ByteArrayInputStream(SET.toByteArray()));
        // The added file is the third catalog entry; two were there before.
        assertEquals(3, registry.getCatalog().getEntries().length);

        MessageType type = registry.findMessageType("t.M");
        assertEquals("t.M", type.getName());
        // 0x08 tags field 1 as a varint; 0x96 0x01 is 150, that is 0x16 plus 1 × 128.
        List<Message> plain = type.parseStream(new ByteArrayInputStream(new byte[] {0x08, (byte) 0x96, 0x01}), false);
        assertEquals(150, plain.get(0).getField(type.getDescriptor().findFieldByName("a")));
        // Length-delimited form: the leading 0x03 is the size of the same three message bytes, so
        // both parses must match.
        List<Message> delimited = type.parseStream(new ByteArrayInputStream(new byte[] {0x03, 0x08, (byte) 0x96, 0x01}), true);
        assertEquals(plain, delimited);
        Message fromJson = type.parseReader(JsonFormat.TypeRegistry.getEmptyTypeRegistry(), new StringReader("{\"a\":150}"));
        assertEquals(plain.get(0), fromJson);

        // A null name yields a type that reports an error instead of an exception.
        assertTrue(registry.findMessageType(null).isErrorReportable());
        assertThrows(NoSuchMessageTypeException.class, () -> registry.findMessageType("t.Nope"));
        registry.removeDescriptor(entry);
        assertThrows(NoSuchMessageTypeException.class, () -> registry.findMessageType("t.M"));
    }

    @Test
    void storedDescriptorsOutliveTheRegistry(@TempDir Path dir) throws Exception {
        DirectoryFileStore store = new DirectoryFileStore(dir.toFile());
        // Three bytes that are no descriptor set, stored under a descriptor-like name; reopening
        // must pass over it, and the final count of 2 shows it is not listed.
        Files.write(dir.resolve("broken.protobuf-0-x"), new byte[] {1, 2, 3});
        // The name with a space must survive storing and reloading.
        DescriptorEntry entry = new DescriptorRegistry2(store).addDescriptor("t v1.desc", new ByteArrayInputStream(SET.toByteArray()));

        // A new registry on the same store must find the descriptor again.
        DescriptorRegistry2 reopened = new DescriptorRegistry2(store);
        DescriptorEntry restored = reopened.getCatalog().getEntries()[2];
        assertEquals(entry.name, restored.name);
        assertEquals("t.M", reopened.findMessageType("t.M").getName());
        reopened.removeDescriptor(restored);
        // Removal reaches the store too: a third registry sees two entries again.
        assertEquals(2, new DescriptorRegistry2(store).getCatalog().getEntries().length);
    }
}
