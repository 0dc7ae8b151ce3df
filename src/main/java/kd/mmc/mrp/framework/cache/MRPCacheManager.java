package kd.mmc.mrp.framework.cache;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class MRPCacheManager {
    public static MRPCacheManager getInst() {
        throw new UnsupportedOperationException("not yet");
    }
    public static IMRPDataStore getDStore(String mrpContextId) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getData(IMRPEnvProvider ctx, String key) {
        throw new UnsupportedOperationException("not yet");
    }
    public void putData(IMRPEnvProvider ctx, String key, String value) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getSubData(IMRPEnvProvider ctx, String key, String subKey) {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, String> getSubDataMap(IMRPEnvProvider ctx, String key) {
        throw new UnsupportedOperationException("not yet");
    }
    public void putSubData(IMRPEnvProvider ctx, String key, String subKey, String value) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setPlanOrders(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> orders, int batchSize) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setReserveCache(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> reserves) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setMaterialDetails(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setMaterialDetails2(IMRPEnvProvider ctx, String materialId, List<Map<String, Object>> details, int batchSize, int batchIdx) {
        throw new UnsupportedOperationException("not yet");
    }
}
