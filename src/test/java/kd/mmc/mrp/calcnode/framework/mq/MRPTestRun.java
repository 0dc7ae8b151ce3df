package kd.mmc.mrp.calcnode.framework.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * A run for the tests: a new run id with its settings, an emptied entity store that the test fills,
 * and events sent through the node's consumer.
 */
public class MRPTestRun {

    public final String runId = UUID.randomUUID().toString();

    public final List<String> acked = new ArrayList<>();

    public MRPTestRun(String settingsJson) {
        BusinessDataServiceHelper.clear();
        MRPCacheManager.getInst().putData(runId, KDCloudCPSEnv.KEY_SETTINGS, settingsJson);
    }

    /**
     * Stores a data config; mapping holds pairs of MRP column and source field.
     */
    public static void config(long id, String srcEntity, String... mapping) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < mapping.length; i += 2) {
            fields.put(mapping[i], mapping[i + 1]);
        }
        row("mrp_resource_dataconfig", "id", id, "number", "M" + id, "srcentity", srcEntity, "fieldmapping", fields);
    }

    /**
     * Stores a row; values holds pairs of field and value.
     */
    public static void row(String entityName, Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ID.genLongId());
        for (int i = 0; i < values.length; i += 2) {
            map.put((String) values[i], values[i + 1]);
        }
        BusinessDataServiceHelper.save(new DynamicObject[] { new DynamicObject(entityName, map) });
    }

    public JSONObject fetch(MRPEvent evt, String modelId) {
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        return send(evt);
    }

    /**
     * Sends the event to the consumer and returns the reply the worker stored.
     */
    public JSONObject send(MRPEvent evt) {
        new MRPCalcNodeConsumer().onMessage(evt, null, false, acked::add);
        return JSON.parseObject(data("reply|" + evt.getEventId()));
    }

    public String data(String key) {
        return MRPCacheManager.getInst().getData(runId, key);
    }

    public Map<String, String> group(String name) {
        return MRPCacheManager.getInst().getSubDataMap(runId, name);
    }
}
