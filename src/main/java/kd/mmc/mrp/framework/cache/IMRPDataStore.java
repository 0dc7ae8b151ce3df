package kd.mmc.mrp.framework.cache;

import java.util.Map;

/**
 * The store of one run inside the run cache.
 */
public interface IMRPDataStore {
    /**
     * Merges the values into the group named key.
     */
    void mapMSet(String key, Map<String, Integer> values);
}
