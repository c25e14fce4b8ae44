package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.xk72.util.DescriptorCache;

import java.net.URI;

/**
 * 描述符来源: 共享的注册表, 以及按URL载入(可缓存)的描述符集。
 */
public class DescriptorSource {

    private final DescriptorRegistry2 registry;
    private final DescriptorCache<FileDescriptorSet, DescriptorValidationException> descriptorCache;

    public DescriptorSource(DescriptorRegistry2 registry) {
        this.registry = registry;
        // 载入时即校验, 无效的描述符集不进缓存
        this.descriptorCache = new DescriptorCache<>(in -> {
            FileDescriptorSet set = FileDescriptorSet.parseFrom(in);
            // Registering the set into a throwaway registry over the shared one checks it against
            // the shared dependencies. A failure throws from the loader, so a set that fails never
            // reaches the cache.
            new DescriptorRegistry2(registry).addDescriptorSet("", set);
            return set;
        });
    }

    public DescriptorRegistry getRegistry() {
        return registry;
    }

    public DescriptorRegistry getDefaultRegistry() {
        return registry;
    }

    public DescriptorCache<FileDescriptorSet, DescriptorValidationException> getDescriptorCache() {
        return descriptorCache;
    }

    /**
     * 载入URL处的描述符集, 其依赖可在共享注册表中。URISyntaxException、IOException、
     * DescriptorValidationException 原样抛出(未声明), 由查看器按类型报告。
     */
    public DescriptorRegistry loadDescriptorRegistry(boolean useCache, long heuristicTTL, String url) {
        try {
            FileDescriptorSet set = descriptorCache.get(new URI(url), useCache, heuristicTTL);
            // Each call builds its own registry over the shared one, and the loaded files are
            // added to that registry only.
            DescriptorRegistry2 loaded = new DescriptorRegistry2(registry);
            loaded.addDescriptorSet(url, set);
            return loaded;
        } catch (Exception e) {
            // Rethrows the checked exception as it is, without wrapping, so callers can tell the
            // causes apart by type.
            throw DescriptorSource.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }
}
