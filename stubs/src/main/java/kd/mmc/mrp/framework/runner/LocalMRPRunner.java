// Stand-in for the runner program and the message queue: plans a run from a run file, sends its events
// straight to the calculation node's consumer in the runner's order and prints the results.
package kd.mmc.mrp.framework.runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msbd.quota.QuotaCalculateService;

/**
 * Runs one MRP run in this process: `java LocalMRPRunner <run file>`. The run file holds "entities"
 * (entity name -> objects), "settings" (the run settings), and optionally "runId" and "wipMaterials".
 */
public class LocalMRPRunner {

    private static final String WIP_RESOLVER = "kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver";

    private final String runId;

    private final JSONObject settings;

    private final MRPCalcNodeConsumer consumer = new MRPCalcNodeConsumer();

    private final List<String> acked = new ArrayList<>();

    private final List<JSONObject> replies = new ArrayList<>();

    private LocalMRPRunner(String runId, JSONObject settings) {
        this.runId = runId;
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        LocalMRPRunner runner = run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField));
        runner.printSaved(runner.settings.containsKey("outputType") ? runner.settings.getString("outputType") : "mrp_planorder");
        runner.printSaved("mrp_detail");
        System.out.println("acknowledged: " + runner.acked.size());
    }

    /**
     * Loads the run file's entities and settings and sends all the events of the run.
     */
    public static LocalMRPRunner run(JSONObject run) throws Exception {
        loadEntities(run.getJSONObject("entities"));
        QuotaCalculateService.register();
        String runId = run.containsKey("runId") ? run.getString("runId") : String.valueOf(ID.genLongId());
        JSONObject settings = run.containsKey("settings") ? run.getJSONObject("settings") : new JSONObject();
        MRPCacheManager.getInst().putData(runId, KDCloudCPSEnv.KEY_SETTINGS, settings.toJSONString());
        LocalMRPRunner runner = new LocalMRPRunner(runId, settings);
        runner.run(run.containsKey("wipMaterials") ? run.getJSONArray("wipMaterials").toJavaList(String.class) : Collections.<String>emptyList());
        return runner;
    }

    public String getRunId() {
        return runId;
    }

    /**
     * The replies of the events sent, in order.
     */
    public List<JSONObject> getReplies() {
        return replies;
    }

    private static void loadEntities(JSONObject entities) {
        BusinessDataServiceHelper.clear();
        for (String entityName : entities.keySet()) {
            JSONArray objs = entities.getJSONArray(entityName);
            DynamicObject[] dobjs = new DynamicObject[objs.size()];
            for (int i = 0; i < dobjs.length; i++) {
                Map<String, Object> values = new LinkedHashMap<>(objs.getJSONObject(i));
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (entry.getValue() instanceof String && ((String) entry.getValue()).matches("\\d{4}-\\d{2}-\\d{2}")) {
                        entry.setValue(MRPUtil.toDate((String) entry.getValue()));
                    }
                }
                dobjs[i] = new DynamicObject(entityName, values);
            }
            BusinessDataServiceHelper.save(dobjs);
        }
    }

    private void run(List<String> wipMaterials) {
        if (settings.getBooleanValue("clearPlanOrders")) {
            send(new MRPPlanOrderClearEvent(runId));
        }
        Set<String> materials = new LinkedHashSet<>();
        for (String modelId : modelIds("requireModels")) {
            materials.addAll(fetch(new MRPDataFetchEvent4Require(runId), modelId));
        }
        for (String modelId : modelIds("supplyModels")) {
            materials.addAll(fetch(new MRPDataFetchEvent4Supply(runId), modelId));
        }
        Map<String, Set<String>> parents = new LinkedHashMap<>();
        if (settings.containsKey("bomModel")) {
            MRPEvent evt = new MRPDataFetchEvent4BOM(runId);
            readBOMLinks(evt, settings.getString("bomModel"), fetch(evt, settings.getString("bomModel")), parents);
            for (Map.Entry<String, Set<String>> entry : parents.entrySet()) {
                materials.addAll(entry.getValue());
                materials.add(entry.getKey());
            }
        }
        for (String materialId : wipMaterials) {
            MRPEvent evt = new MRPDataBalanceEvent(runId);
            evt.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, WIP_RESOLVER);
            evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
            send(evt);
        }
        Map<String, Integer> levels = new LinkedHashMap<>();
        Map<Integer, Set<String>> byLevel = new TreeMap<>();
        for (String materialId : materials) {
            byLevel.computeIfAbsent(level(materialId, parents, levels), k -> new TreeSet<>()).add(materialId);
        }
        // Calls are synchronous, so each level is finished before the next one starts.
        for (Map.Entry<Integer, Set<String>> entry : byLevel.entrySet()) {
            for (String materialId : entry.getValue()) {
                MRPEvent evt = settings.getBooleanValue("balanceNew") ? new MRPDataBalanceNewEvent(runId) : new MRPDataBalanceEvent(runId);
                evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
                evt.setParam(MultiThreadCacheKey.KEY_LLC, entry.getKey());
                send(evt);
            }
        }
        send(new MRPDataSaveEvent(runId));
    }

    private List<String> modelIds(String key) {
        return settings.containsKey(key) ? settings.getJSONArray(key).toJavaList(String.class) : Collections.<String>emptyList();
    }

    /**
     * Sends a fetch event and returns the keys of what it cached: the materials (row groups) of a
     * requirement or supply model, the chunks of a BOM model.
     */
    private List<String> fetch(MRPEvent evt, String modelId) {
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        send(evt);
        String keys = MRPCacheManager.getInst().getData(runId, MRPRuntimeConsts.getSeparateKey(evt.getEventId(), modelId));
        return keys == null ? Collections.<String>emptyList() : JSON.parseArray(keys, String.class);
    }

    /**
     * Reads the BOM rows back from the chunks the BOM resolver cached: child -> parents.
     */
    private void readBOMLinks(MRPEvent evt, String modelId, List<String> chunks, Map<String, Set<String>> parents) {
        if (chunks.isEmpty()) {
            return;
        }
        List<String> metas = JSON.parseArray(MRPCacheManager.getInst().getData(runId, MRPRuntimeConsts.getMetaKey(evt.getEventId(), modelId)), String.class);
        int materialIdx = indexOf(metas, DefaultField.BOMField.MATERIAL.getName());
        int childIdx = indexOf(metas, DefaultField.BOMField.CHILDMATERIAL.getName());
        for (String split : chunks) {
            String rows = MRPCacheManager.getInst().getSubDataMap(runId, "bom-" + split).get(MRPRuntimeConsts.getDataKey(evt.getEventId(), modelId, ""));
            for (Object[] row : JSON.parseArray(rows, Object[].class)) {
                parents.computeIfAbsent(String.valueOf(row[childIdx]), k -> new LinkedHashSet<>()).add(String.valueOf(row[materialIdx]));
            }
        }
    }

    private static int indexOf(List<String> metas, String col) {
        for (int i = 0; i < metas.size(); i++) {
            if (metas.get(i).equalsIgnoreCase(col)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Low-level code: one more than the deepest parent, 0 for a top item.
     */
    private static int level(String materialId, Map<String, Set<String>> parents, Map<String, Integer> levels) {
        Integer level = levels.get(materialId);
        if (level == null) {
            level = 0;
            for (String parent : parents.getOrDefault(materialId, Collections.<String>emptySet())) {
                level = Math.max(level, level(parent, parents, levels) + 1);
            }
            levels.put(materialId, level);
        }
        return level;
    }

    private void send(MRPEvent evt) {
        consumer.onMessage(evt, null, false, acked::add);
        JSONObject reply = JSON.parseObject(MRPCacheManager.getInst().getData(runId, "reply|" + evt.getEventId()), Feature.OrderedField);
        replies.add(reply);
        boolean success = reply.getBooleanValue("success");
        System.out.println(evt.getClass().getSimpleName() + " " + success + " " + (success ? reply.get("params") : reply.get("error")));
    }

    private void printSaved(String entityName) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "*", new QFilter[] { new QFilter("mrprunid", "=", runId) })) {
            saved.add(obj.getValues());
        }
        System.out.println(entityName + ": " + JSON.toJSONString(saved, SerializerFeature.PrettyFormat));
    }
}
