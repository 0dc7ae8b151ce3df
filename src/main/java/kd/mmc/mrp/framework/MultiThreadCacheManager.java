package kd.mmc.mrp.framework;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MultiThreadCacheManager {
    public static void setCacheData(MultiThreadCacheKey key, Object value) {
        throw new UnsupportedOperationException("not yet");
    }
}
