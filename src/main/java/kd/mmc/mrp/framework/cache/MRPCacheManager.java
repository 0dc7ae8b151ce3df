/*
 * Holds an in-process cache per run id. Each Store keeps flat string values and named groups of
 * string sub-values; stores are created on first access and are not removed here. The outer map
 * and each Store's maps are concurrent, while each group is an insertion-ordered LinkedHashMap
 * guarded by synchronizing on the group itself. Planned orders, reserves and details are stored as
 * JSON text in fixed groups keyed by material id, and are read back by parsing every entry of a
 * group.
 */
package kd.mmc.mrp.framework.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * The run cache: plain values and groups of values per run id, kept in this process.
 */
public class MRPCacheManager {

    private static final MRPCacheManager INST = new MRPCacheManager();

    private static final Map<String, Store> STORES = new ConcurrentHashMap<>();

    private static final String PLAN_ORDERS = "planorders";

    private static final String DETAILS = "details";

    private static final String RESERVES = "reserves";

    public static MRPCacheManager getInst() {
        return INST;
    }

    public static IMRPDataStore getDStore(String mrpContextId) {
        // computeIfAbsent makes concurrent first calls for a run share one store; reads for an
        // unknown run also create an empty one.
        return STORES.computeIfAbsent(mrpContextId, k -> new Store());
    }

    private static Store store(String runId) {
        return (Store) getDStore(runId);
    }

    public String getData(String runId, String key) {
        return store(runId).data.get(key);
    }

    public void putData(String runId, String key, String value) {
        // A null value removes the key, as ConcurrentHashMap accepts no null values.
        if (value == null) {
            store(runId).data.remove(key);
        } else {
            store(runId).data.put(key, value);
        }
    }

    public Map<String, String> getSubDataMap(String runId, String group) {
        Map<String, String> map = store(runId).groups.get(group);
        if (map == null) {
            return null;
        }
        // Copied under the group's lock so callers can iterate while other threads write; null
        // means the group was never written.
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    public String getData(IMRPEnvProvider ctx, String key) {
        return getData(ctx.getMRPContextId(), key);
    }

    public void putData(IMRPEnvProvider ctx, String key, String value) {
        putData(ctx.getMRPContextId(), key, value);
    }

    public String getSubData(IMRPEnvProvider ctx, String key, String subKey) {
        Map<String, String> map = store(ctx.getMRPContextId()).groups.get(key);
        if (map == null) {
            return null;
        }
        synchronized (map) {
            return map.get(subKey);
        }
    }

    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String key) {
        return getSubDataMap(ctx.getMRPContextId(), key);
    }

    public void putSubData(IMRPEnvProvider ctx, String key, String subKey, String value) {
        store(ctx.getMRPContextId()).put(key, subKey, value);
    }

    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> orders, int batchSize) {
        // A batch size of zero or less puts all orders in one batch. Example: 5 orders with batch
        // size 2 give entries material|0 (2 orders), material|1 (2) and material|2 (1). An empty
        // list writes nothing.
        int size = batchSize > 0 ? batchSize : orders.size();
        for (int i = 0; i * size < orders.size(); i++) {
            List<Map<String, Object>> batch = orders.subList(i * size, Math.min(orders.size(), (i + 1) * size));
            putSubData(ctx, PLAN_ORDERS, materialId + "|" + i, toJson(batch));
        }
    }

    public void setReserveCache(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> reserves) {
        putSubData(ctx, RESERVES, materialId, toJson(reserves));
    }

    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        putSubData(ctx, DETAILS, materialId, toJson(details));
    }

    public void setMaterialDetails2(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details, int batchSize, int batchIdx) {
        // Each batch index is its own entry, so batches of one material do not replace one
        // another.
        putSubData(ctx, DETAILS, materialId + "|" + batchIdx, toJson(details));
    }

    /**
     * All planned orders that the balance stored for the run.
     */
    public List<Map<String, Object>> getPlanOrders(String runId) {
        return readAll(runId, PLAN_ORDERS);
    }

    /**
     * All balance details that the balance stored for the run.
     */
    public List<Map<String, Object>> getMaterialDetails(String runId) {
        return readAll(runId, DETAILS);
    }

    private List<Map<String, Object>> readAll(String runId, String group) {
        // Concatenates the rows of every JSON array in the group, in the group's insertion order;
        // a missing group gives an empty list. The rows are fastjson objects, which are maps.
        List<Map<String, Object>> ret = new ArrayList<>();
        Map<String, String> map = getSubDataMap(runId, group);
        if (map != null) {
            for (String json : map.values()) {
                for (Object row : JSON.parseArray(json)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> values = (Map<String, Object>) row;
                    ret.add(values);
                }
            }
        }
        return ret;
    }

    private static String toJson(Object value) {
        // DisableCircularReferenceDetect writes repeated objects in full instead of as $ref
        // references, so each stored row parses back as plain values.
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static class Store implements IMRPDataStore {

        private final Map<String, String> data = new ConcurrentHashMap<>();

        private final Map<String, Map<String, String>> groups = new ConcurrentHashMap<>();

        private void put(String group, String subKey, String value) {
            // The group's own lock, not a store-wide one, orders writers of the same group.
            Map<String, String> map = groups.computeIfAbsent(group, k -> new LinkedHashMap<>());
            synchronized (map) {
                map.put(subKey, value);
            }
        }

        @Override
        public void mapMSet(String key, Map<String, Integer> values) {
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                // Each Integer is stored as decimal text, and a null one as "null".
                put(key, entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }
}
