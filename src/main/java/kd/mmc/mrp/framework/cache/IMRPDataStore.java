package kd.mmc.mrp.framework.cache;

import java.util.Map;

public interface IMRPDataStore {
    void mapMSet(String key, Map<String, Integer> values);
}
