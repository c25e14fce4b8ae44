package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;
import com.xk72.charles.store.FileStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 可编辑的描述符注册表: 条目是描述符集文件(protoc --descriptor_set_out)。新文件的依赖先在集内,
 * 再在已注册的文件(和上级注册表)中查找。无参构造的注册表带两个内置条目: Google标准类型与"未知"类型。
 */
public class DescriptorRegistry2 implements DescriptorRegistry {

    public static final String UNKNOWN_TYPE = "Unknown";
    private static final Logger logger = Logger.getLogger(DescriptorRegistry2.class.getName());
    /** 存储的别名保留文件扩展名, 故扩展名带此标记、添加时间与条目名 */
    private static final String STORED = ".protobuf-";

    private final DescriptorRegistry2 parent;
    private final List<DescriptorEntry> entries = new ArrayList<>();
    private final Catalog catalog = new Catalog();
    /**
     * Entries below this index are built in and cannot be removed. Only the no-argument
     * constructor sets it; otherwise it stays 0.
     */
    private int builtinCount;
    /**
     * Cache from full name to type, rebuilt lazily. Every change to entries sets it to null.
     */
    private Map<String, Descriptors.Descriptor> types;
    /**
     * Null except in the shared registry; only then are added files kept in the store.
     */
    private FileStore store;
    /**
     * Store alias of each kept entry, used to delete its file when the entry is removed.
     */
    private final Map<DescriptorEntry, String> aliases = new HashMap<>();

    public DescriptorRegistry2() {
        // The cast picks this overload; a bare null would be ambiguous between the two
        // one-argument constructors.
        this((DescriptorRegistry2) null);
        entries.add(new DescriptorEntry("google/protobuf (内置)", List.of(AnyProto.getDescriptor(), ApiProto.getDescriptor(),
            DescriptorProtos.getDescriptor(), DurationProto.getDescriptor(), EmptyProto.getDescriptor(),
            FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(), StructProto.getDescriptor(),
            TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor())));
        try {
            // A single empty message named Unknown, so a message without a known type still has a
            // type, with every field unknown.
            entries.add(new DescriptorEntry(UNKNOWN_TYPE + " (内置)", List.of(FileDescriptor.buildFrom(FileDescriptorProto.newBuilder()
                .setName("proxy/unknown.proto")
                .addMessageType(DescriptorProtos.DescriptorProto.newBuilder().setName(UNKNOWN_TYPE))
                .build(), new FileDescriptor[0]))));
        } catch (DescriptorValidationException e) {
            throw new IllegalStateException(e);
        }
        builtinCount = entries.size();
    }

    /** 共享注册表: 用户添加的描述符文件保存在文件存储中, 创建时按添加顺序载入 */
    public DescriptorRegistry2(FileStore store) {
        this();
        // Only aliases with the marker are loaded, sorted by the text from the marker on, i.e. by
        // time added. So files an entry depends on are registered before it.
        String[] stored = Arrays.stream(store.getAliases()).filter(a -> a.contains(STORED))
            .sorted(Comparator.comparing(a -> a.substring(a.indexOf(STORED)))).toArray(String[]::new);
        for (String alias : stored) {
            // After the marker comes "<time>-<encoded name>". The name is everything after the
            // first '-', URL-decoded: "1000-api%2Edesc" gives "api.desc".
            String name = alias.substring(alias.indexOf(STORED) + STORED.length());
            try (InputStream in = new FileInputStream(store.getFile(alias))) {
                // A file that fails to load is skipped with a warning, and its file stays in the
                // store.
                aliases.put(addDescriptor(URLDecoder.decode(name.substring(name.indexOf('-') + 1), StandardCharsets.UTF_8), in), alias);
            } catch (Exception e) {
                logger.log(Level.WARNING, "无法载入已保存的描述符 " + alias, e);
            }
        }
        // Set last, so that loading the stored files above does not store them again.
        this.store = store;
    }

    /** 从URL载入的描述符使用: 查找不到时转到上级注册表 */
    public DescriptorRegistry2(DescriptorRegistry2 parent) {
        this.parent = parent;
    }

    public DescriptorEntry addDescriptor(String name, InputStream in) throws IOException, DescriptorValidationException {
        // Read fully once: parsed, then written to the store unchanged.
        byte[] bytes = in.readAllBytes();
        // Registered before storing. If storing fails the entry is removed again, so registry and
        // store agree.
        DescriptorEntry entry = addDescriptorSet(name, FileDescriptorSet.parseFrom(bytes));
        if (store != null) {
            // URLEncoder leaves dots, so they become %2E. The marker's dot is then the last one
            // and starts the extension: "api.desc" added at time 1000 gives
            // ".protobuf-1000-api%2Edesc".
            Path tmp = Files.createTempFile("descriptor", STORED + System.currentTimeMillis() + "-"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace(".", "%2E"));
            try {
                Files.write(tmp, bytes);
                aliases.put(entry, store.addFile(tmp.toFile()));
            } catch (IOException e) {
                removeDescriptor(entry);
                throw e;
            } finally {
                Files.delete(tmp);
            }
        }
        return entry;
    }

    /**
     * A file name already registered here or in a parent is reused, not rebuilt, and is not part
     * of the new entry. On any error nothing is added.
     */
    public synchronized DescriptorEntry addDescriptorSet(String name, FileDescriptorSet set) throws IOException, DescriptorValidationException {
        Map<String, FileDescriptorProto> protos = new HashMap<>();
        for (FileDescriptorProto proto : set.getFileList()) {
            protos.put(proto.getName(), proto);
        }
        Map<String, FileDescriptor> built = new LinkedHashMap<>();
        for (FileDescriptorProto proto : set.getFileList()) {
            // A fresh visiting set for each root, while built carries over, so a shared dependency
            // is built once.
            build(proto.getName(), protos, built, new HashSet<>());
        }
        DescriptorEntry entry = new DescriptorEntry(name, new ArrayList<>(built.values()));
        entries.add(entry);
        types = null;
        return entry;
    }

    private FileDescriptor build(String fileName, Map<String, FileDescriptorProto> protos, Map<String, FileDescriptor> built,
                                 Set<String> visiting) throws IOException, DescriptorValidationException {
        // Lookup order: files built from this set, then registered entries and parents, then the
        // set's own proto, which must then exist.
        FileDescriptor file = built.get(fileName);
        if (file == null) {
            file = findFile(fileName);
        }
        if (file != null) {
            return file;
        }
        FileDescriptorProto proto = protos.get(fileName);
        if (proto == null) {
            throw new IOException("缺少依赖的描述符文件: " + fileName);
        }
        // A name met again before it is built means a cycle, e.g. a.proto imports b.proto, which
        // imports a.proto.
        if (!visiting.add(fileName)) {
            throw new IOException("描述符文件循环依赖: " + fileName);
        }
        // Dependencies are built first, in the order the proto lists them, as buildFrom takes
        // them.
        FileDescriptor[] dependencies = new FileDescriptor[proto.getDependencyCount()];
        for (int i = 0; i < dependencies.length; i++) {
            dependencies[i] = build(proto.getDependency(i), protos, built, visiting);
        }
        file = FileDescriptor.buildFrom(proto, dependencies);
        built.put(fileName, file);
        return file;
    }

    /**
     * The first match wins: entries in order, then the parent chain.
     */
    private synchronized FileDescriptor findFile(String fileName) {
        for (DescriptorEntry entry : entries) {
            for (FileDescriptor file : entry.getFiles()) {
                if (file.getName().equals(fileName)) {
                    return file;
                }
            }
        }
        return parent != null ? parent.findFile(fileName) : null;
    }

    /** 其他条目依赖其中的文件时拒绝删除; 内置条目不可删除 */
    public synchronized void removeDescriptor(DescriptorEntry entry) {
        // An entry not in this registry is ignored.
        int index = entries.indexOf(entry);
        if (index < 0) {
            return;
        }
        if (index < builtinCount) {
            throw new IllegalArgumentException("不能删除内置描述符: " + entry.name);
        }
        // Refuses when another entry has a file importing one of this entry's files; nothing is
        // changed then.
        for (DescriptorEntry other : entries) {
            if (other != entry) {
                for (FileDescriptor file : other.getFiles()) {
                    for (FileDescriptor dependency : file.getDependencies()) {
                        if (entry.getFiles().contains(dependency)) {
                            throw new IllegalStateException(other.name + " 依赖 " + entry.name + " 中的 " + dependency.getName());
                        }
                    }
                }
            }
        }
        entries.remove(index);
        types = null;
        // Only stored entries have an alias. Others are removed from memory only.
        String alias = aliases.remove(entry);
        if (alias != null) {
            store.removeFile(alias);
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Parent types go in first, so a local type with the same full name replaces the parent's.
     * Among local entries the later one wins.
     */
    private synchronized Map<String, Descriptors.Descriptor> types() {
        if (types == null) {
            types = new LinkedHashMap<>();
            if (parent != null) {
                types.putAll(parent.types());
            }
            for (DescriptorEntry entry : entries) {
                for (FileDescriptor file : entry.getFiles()) {
                    for (Descriptors.Descriptor d : file.getMessageTypes()) {
                        addType(d);
                    }
                }
            }
        }
        return types;
    }

    /**
     * Nested types are registered under their full names too, e.g. pkg.Outer.Inner.
     */
    private void addType(Descriptors.Descriptor d) {
        types.put(d.getFullName(), d);
        for (Descriptors.Descriptor nested : d.getNestedTypes()) {
            addType(nested);
        }
    }

    @Override
    public MessageType findMessageType(String name) throws NoSuchMessageTypeException {
        if (name == null || name.isEmpty()) {
            // Null or empty names resolve to the built-in type named Unknown.
            return new MessageType(types().get(UNKNOWN_TYPE), true);
        }
        // A leading '.', as in a qualified reference like ".pkg.Msg", is dropped.
        Descriptors.Descriptor d = types().get(name.startsWith(".") ? name.substring(1) : name);
        if (d == null) {
            throw new NoSuchMessageTypeException(name);
        }
        return new MessageType(d, false);
    }

    @Override
    public Collection<Descriptors.Descriptor> getDescriptors() {
        // A copy, so later changes to the registry do not show in it.
        return new ArrayList<>(types().values());
    }

    public final class Catalog {

        public DescriptorEntry[] getEntries() {
            // Locks the registry so the array is a consistent snapshot of the entries.
            synchronized (DescriptorRegistry2.this) {
                return entries.toArray(new DescriptorEntry[0]);
            }
        }
    }
}
