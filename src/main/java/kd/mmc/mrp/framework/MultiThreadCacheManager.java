package kd.mmc.mrp.framework;

import java.util.EnumMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Values kept per thread, e.g. the mapping range that the balance on this thread is working on.
 */
public class MultiThreadCacheManager {

    /**
     * Each thread gets its own EnumMap, so values never cross threads. Nothing here removes an
     * entry, so a pooled thread keeps a value until it is set again.
     */
    private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> CACHE =
            ThreadLocal.withInitial(() -> new EnumMap<>(MultiThreadCacheKey.class));

    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        CACHE.get().put(key, value);
    }
}
