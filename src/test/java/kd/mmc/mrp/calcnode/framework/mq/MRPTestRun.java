package kd.mmc.mrp.calcnode.framework.mq;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractDataTable;

/**
 * A run for the tests: a new run id with its settings, an emptied entity store that the test fills,
 * and events sent through the node's consumer; and the run files and saved results of runs made by
 * the runner.
 */
public class MRPTestRun {

    /**
     * Each instance gets a fresh id, so one test's cache entries never mix with another test's.
     */
    public final String runId = UUID.randomUUID().toString();

    /**
     * Event ids the consumer acknowledged, in order. The tests expect each sent event to appear
     * exactly once.
     */
    public final List<String> acked = new ArrayList<>();

    public MRPTestRun(String settingsJson) {
        // Empties the shared entity store first, so rows saved by an earlier test never reach this
        // run.
        BusinessDataServiceHelper.clear();
        MRPCacheManager.getInst().putData(runId, KDCloudCPSEnv.KEY_SETTINGS, settingsJson);
    }

    /**
     * The run's context, built as the worker builds it.
     */
    public KDCloudCPSEnv ctx() {
        return new KDCloudCPSEnv(runId);
    }

    /**
     * Appends a row to a table; values holds pairs of column and value.
     */
    public static void add(AbstractDataTable<?> tbl, Object... values) {
        // The value array has one null slot per column. Columns not named in values stay null.
        RowData row = new RowData(tbl.getSrcDatas(), -1, tbl.getColIdx(), new Object[tbl.getColIdx().size()]);
        // values must have an even length. With an odd count, the last pair reads past the end and
        // throws.
        for (int i = 0; i < values.length; i += 2) {
            row.update((String) values[i], values[i + 1]);
        }
        tbl.fill(row);
    }

    /**
     * Stores a data config; mapping holds pairs of MRP column and source field.
     */
    public static void config(long id, String srcEntity, String... mapping) {
        // Insertion order keeps the mapping in the order given. If a column is repeated, its later
        // pair wins.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < mapping.length; i += 2) {
            fields.put(mapping[i], mapping[i + 1]);
        }
        // The number is derived from the id, e.g. id 7 gets "M7".
        row("mrp_resource_dataconfig", "id", id, "number", "M" + id, "srcentity", srcEntity, "fieldmapping", fields);
    }

    /**
     * Stores a row; values holds pairs of field and value.
     */
    public static void row(String entityName, Object... values) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The generated id goes in first, so an "id" pair in values, as config passes, replaces
        // it.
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
        // The reply is read only after onMessage returns, from the cache key "reply|" plus the
        // event id.
        return JSON.parseObject(data("reply|" + evt.getEventId()));
    }

    public String data(String key) {
        return MRPCacheManager.getInst().getData(runId, key);
    }

    public Map<String, String> group(String name) {
        return MRPCacheManager.getInst().getSubDataMap(runId, name);
    }

    /**
     * Reads a run file (a path under the project) under a new run id.
     */
    public static JSONObject runFile(String path) throws Exception {
        // OrderedField keeps the file's key order. Dropping runId lets the runner start the run
        // under a new id.
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField);
        run.remove("runId");
        return run;
    }

    /**
     * The objects of the entity that the run saved.
     */
    public static DynamicObject[] saved(String entityName, String runId) {
        return BusinessDataServiceHelper.load(entityName, "*", new QFilter[] { new QFilter("mrprunid", "=", runId) });
    }

    /**
     * The saved planned orders as "material date qty", sorted.
     */
    public static List<String> orders(LocalMRPRunner runner) {
        List<String> ret = new ArrayList<>();
        for (DynamicObject o : saved("mrp_planorder", runner.getRunId())) {
            ret.add(o.get("material") + " " + new SimpleDateFormat("yyyy-MM-dd").format(o.get("supplydate")) + " " + o.get("qty"));
        }
        // Sorting as text makes the list independent of save order, e.g. "1001 2026-01-20 10"
        // precedes "1001 2026-02-10 50".
        Collections.sort(ret);
        return ret;
    }

    /**
     * The saved details as "material requirement entry > supply (PLAN for a planned order) qty suggestion", sorted.
     */
    public static List<String> details(LocalMRPRunner runner) {
        List<String> ret = new ArrayList<>();
        for (DynamicObject d : saved("mrp_detail", runner.getRunId())) {
            // PLAN stands in for any planned order's bill number, so the line does not depend on
            // that number.
            Object supply = "mrp_planorder".equals(d.get("supplybilltype")) ? "PLAN" : d.get("supplybillno");
            ret.add(d.get("material") + " " + d.get("billentryid") + " > " + supply + " " + d.get("supplyqty") + " " + d.get("adjustsuggest"));
        }
        Collections.sort(ret);
        return ret;
    }
}
