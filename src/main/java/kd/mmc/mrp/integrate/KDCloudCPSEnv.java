/*
 * Serves one node's view of an MRP run. The run settings are read once as JSON from the run cache
 * under KEY_SETTINGS, and the flags and options are named fields of them, read with a default or
 * null when absent. Services are built once from those settings and shared with every copy made by
 * the copy constructor. Each instance owns its requirement, supply, BOM, balance and flex tables
 * and its working maps, so a copy gives a worker its own state. Cached row chunks enter the tables
 * through appendRows, which maps cached column names onto table columns and normalizes number
 * types, and the BOM table and work calendar are filled on first use.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.FlexDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The context of an MRP run on this node: the run settings that the runner put in the run cache,
 * the services built from them, and the working tables and maps of one resolver.
 */
public class KDCloudCPSEnv implements IMRPEnvProvider {

    /**
     * The settings JSON sits under this key in the run cache; when it is missing the settings are
     * empty and the getters fall back to their defaults or null.
     */
    public static final String KEY_SETTINGS = "mrp-run-settings";

    /**
     * Run cache key of the run's status; the runner sets it to "stopped" to stop the run.
     */
    private static final String KEY_STATUS = "mrp-run-status";

    private static final Log logger = LogFactory.getLog(KDCloudCPSEnv.class);

    /**
     * Shared by every instance in this process, so each log entry gets a distinct, rising sub-key
     * within its run log group.
     */
    private static final AtomicLong LOG_SEQ = new AtomicLong();

    /**
     * Parts of the names of the columns that hold quantities (BigDecimal values).
     */
    private static final String[] QTY_PARTS = { "QTY", "YIELD", "RATIO", "SCRAP", "LOTSIZE", "NUMERATOR", "DENOMINATOR" };

    private final String mrpContextId;

    /**
     * The same object is shared with every copy made by the copy constructor.
     */
    private final JSONObject settings;

    /**
     * Built once per settings read and shared with copies, so a service's state is seen by all of
     * them.
     */
    private final Map<Class<?>, Object> services;

    /**
     * Model id to BillSplitStrategy, rebuilt from the settings by each constructor.
     */
    private final Map<String, Object> strategys = new HashMap<>();

    private final Map<String, Object> localParams = new HashMap<>();

    /**
     * Working maps of this instance: each copy starts with its own empty ones, and the getters
     * below hand them out as they are.
     */
    private final Map<String, List<Map<String, Object>>> reserveCacheData = new HashMap<>();

    private final Map<String, Set<String>> removePlanOrders = new HashMap<>();

    private final Map<Long, List<RSMapping>> rsMappings = new HashMap<>();

    private final Map<String, Object> richQtyMap = new HashMap<>();

    private final Map<String, Object> specialCycleCache = new HashMap<>();

    private final DataBalanceTable balanceDetails = new DataBalanceTable();

    private final FlexDataTable flexDataTable = new FlexDataTable();

    private final SupplymentDataTable supplyTbl = new SupplymentDataTable(new HashSet<>());

    private final BOMStructDataTable bomTbl = new BOMStructDataTable(new HashSet<>());

    /**
     * Swapped by reInitRequireTbl and restoreRequireTbl; requireDatas and
     * loadRequireMaterialExtProps use whichever table is current.
     */
    private RequirementDataTable requireTbl;

    /**
     * Starts as the settings' "replace" flag; forceChangeReplace overrides it and resetReplace
     * reads the flag again.
     */
    private boolean replace;

    /**
     * Built by the first dateManager call and kept; each copy builds its own.
     */
    private MRPWorkCalendarManager dateManager;

    public KDCloudCPSEnv(String mrpContextId) {
        // Passing null services makes the private constructor build them from the settings just
        // read.
        this(mrpContextId, parseSettings(MRPCacheManager.getInst().getData(mrpContextId, KEY_SETTINGS)), null);
    }

    /**
     * A copy with the same settings and services, and its own empty tables and maps.
     */
    public KDCloudCPSEnv(KDCloudCPSEnv src) {
        this(src.mrpContextId, src.settings, src.services);
    }

    private KDCloudCPSEnv(String mrpContextId, JSONObject settings, Map<Class<?>, Object> services) {
        this.mrpContextId = mrpContextId;
        this.settings = settings;
        this.services = services == null ? createServices(settings) : services;
        this.replace = settings.getBooleanValue("replace");
        // The requirement table is given this environment, whose settings and services are set by
        // this point.
        this.requireTbl = new RequirementDataTable(this, new HashSet<>());
        JSONObject splits = settings.getJSONObject("splitStrategies");
        // Each value must name a BillSplitStrategy constant; an unknown or missing name makes
        // valueOf throw, so construction fails.
        if (splits != null) {
            for (String modelId : splits.keySet()) {
                strategys.put(modelId, BillSplitStrategy.valueOf(splits.getString(modelId)));
            }
        }
    }

    /**
     * Missing settings become an empty object rather than null, so the getters need no null check
     * on settings.
     */
    private static JSONObject parseSettings(String json) {
        // keep the order of the settings objects (e.g. the orgs of a supply network)
        return json == null ? new JSONObject() : JSON.parseObject(json, Feature.OrderedField);
    }

    /**
     * One instance per service class, keyed by that class so getService can cast it back; a class
     * not put here gives null.
     */
    private static Map<Class<?>, Object> createServices(JSONObject settings) {
        Map<Class<?>, Object> ret = new HashMap<>();
        ret.put(PlanModel.class, new PlanModel(settings));
        ret.put(RequireDataModel.class, new RequireDataModel(settings));
        ret.put(RunLogModel.class, new RunLogModel(settings));
        ret.put(CacheDatas.class, new CacheDatas(settings));
        ret.put(InventoryModel.class, new InventoryModel(settings));
        ret.put(ResDataModelCollection.class, new ResDataModelCollection());
        return ret;
    }

    /**
     * The kitting type of the run: "A" or "B".
     */
    public String getCPSType() {
        // Any other text in the setting is returned unchanged.
        String type = settings.getString("cpsType");
        return type == null ? "A" : type;
    }

    public void forceChangeReplace(boolean isReplace) {
        this.replace = isReplace;
    }

    public void resetReplace() {
        this.replace = settings.getBooleanValue("replace");
    }

    /**
     * Puts a new empty requirement table in place and returns it; the caller keeps the table it
     * had from requireDatas() and gives it back through restoreRequireTbl.
     */
    public RequirementDataTable reInitRequireTbl() {
        this.requireTbl = new RequirementDataTable(this, new HashSet<>());
        return requireTbl;
    }

    public void restoreRequireTbl(RequirementDataTable requireTbl) {
        this.requireTbl = requireTbl;
    }

    /**
     * Each call gives a new recorder; all of them write to the same run log group.
     */
    public IMRPLogRecorder createLogRecorder() {
        return new LogRecorder();
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        // The item is looked up by its enum constant name in the "cfg" object and handed with the
        // item's default to MRPUtil.convert; without a "cfg" object the raw value is null.
        JSONObject cfg = settings.getJSONObject("cfg");
        return MRPUtil.convert(cfg == null ? null : cfg.get(item.name()), item.getDefaultValue());
    }

    @Override
    public RequirementDataTable requireDatas() {
        return requireTbl;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplyTbl;
    }

    /**
     * The BOM rows; loaded from the run cache when the table is empty.
     */
    @Override
    public BOMStructDataTable bomDatas() {
        // The load runs again on each call for as long as the table stays empty.
        if (bomTbl.size() == 0) {
            loadBomDatas();
        }
        return bomTbl;
    }

    /**
     * Appends the chunks of BOM rows that the BOM fetch of the settings' "bomModel" cached.
     */
    private void loadBomDatas() {
        // Each lookup needs the one before it: the BOM model id, then the event id cached under
        // that model id, then the model's column names, then the list of chunk numbers. If any is
        // missing the table stays empty.
        String modelId = settings.getString("bomModel");
        String eventId = modelId == null ? null : MRPCacheManager.getInst().getData(this, modelId);
        String[] metas = eventId == null ? null : getMetas(eventId, modelId);
        String chunks = metas == null ? null : MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getSeparateKey(eventId, modelId));
        if (chunks == null) {
            return;
        }
        List<Integer> chunkNos = JSON.parseArray(chunks, Integer.class);
        // Sorting makes rows follow the chunk numbers rather than the order the list was cached
        // in.
        chunkNos.sort(null);
        for (Integer chunk : chunkNos) {
            // Each chunk is its own group, "bom-" plus its number, holding the model's rows under
            // the data key with an empty material, e.g. "e1|m1|".
            String rows = MRPCacheManager.getInst().getSubData(this, "bom-" + chunk, MRPRuntimeConsts.getDataKey(eventId, modelId, ""));
            if (rows != null) {
                appendRows(bomTbl, metas, JSON.parseArray(rows, Object[].class), modelId);
            }
        }
    }

    @Override
    public <T> T getService(Class<T> clazz) {
        return clazz.cast(services.get(clazz));
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        return balanceDetails;
    }

    @Override
    public void putLocalParam(String key, Object value) {
        localParams.put(key, value);
    }

    @Override
    public Object getLocalParams(String key) {
        return localParams.get(key);
    }

    @Override
    public Object getCustomParams(String key) {
        JSONObject params = settings.getJSONObject("customParams");
        return params == null ? null : params.get(key);
    }

    @Override
    public Date getPlanDate() {
        return getService(RunLogModel.class).getPlanDate();
    }

    @Override
    public int getPlanOutLook() {
        // 180 is the default handed to MRPUtil.convert for this setting.
        return MRPUtil.convert(settings.get("planOutLook"), 180);
    }

    @Override
    public Long getPlanOrgId() {
        // Null when the settings have no plan org.
        return settings.getLong("planOrgId");
    }

    @Override
    public String getRunLogNumber() {
        return settings.getString("runLogNumber");
    }

    @Override
    public void testEnvStatus() {
        // Any other status, or none, returns normally; a stop surfaces as MRPBizException in
        // whatever step calls this.
        if ("stopped".equals(MRPCacheManager.getInst().getData(mrpContextId, KEY_STATUS))) {
            throw new MRPBizException("The MRP run %s was stopped.", mrpContextId);
        }
    }

    /**
     * Appends cached rows: laid out by the model's cached metas, or in the table's own layout when
     * the model id is empty (rows written back by a balance).
     */
    @Override
    public void restoreTableDatas(String eventId, String modelId, String materialId, List<Object[]> datas, boolean isRequire) {
        // Without a model id, or when the model's metas are not cached, metas stay null and values
        // are placed by position.
        String[] metas = modelId == null || modelId.isEmpty() ? null : getMetas(eventId, modelId);
        appendRows(isRequire ? requireTbl : supplyTbl, metas, datas, modelId);
    }

    private String[] getMetas(String eventId, String modelId) {
        String json = MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getMetaKey(eventId, modelId));
        // The metas are a cached JSON array of column names, in the order of the values in each
        // cached row of the model.
        return json == null ? null : JSON.parseArray(json, String.class).toArray(new String[0]);
    }

    /**
     * Appends the rows to the table, placing value i in the column named metas[i] (compared
     * ignoring case; unknown names become new columns) or, without metas, in column i.
     */
    private static void appendRows(AbstractDataTable<?> tbl, String[] metas, List<Object[]> datas, String modelId) {
        Map<String, Integer> colIdx = tbl.getColIdx();
        // Computed before names, because columnsOf may add unknown columns to colIdx and names
        // must cover them.
        int[] targets = metas == null ? null : columnsOf(colIdx, metas);
        String[] names = new String[colIdx.size()];
        // Inverts colIdx to index-to-name so normalize can see each cell's column; the indices
        // must run from 0 to size minus 1 without gaps.
        for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
            names[col.getValue()] = col.getKey();
        }
        // Every table needs a __MODEL_ID__ column, since its index is unboxed; __SUPPLY_QTY__ is
        // optional, and tables without it skip the default below.
        int modelCol = colIdx.get(CommonField.__MODEL_ID__.name());
        Integer supplyQtyCol = colIdx.get(RequireField.__SUPPLY_QTY__.name());
        for (Object[] data : datas) {
            // Rows are as wide as the table, or wider when positional values outnumber its
            // columns. Example: 12 columns and a 14-value row without metas give 14 cells, and
            // normalize sees the last two with an empty name.
            Object[] row = new Object[Math.max(names.length, targets == null ? data.length : 0)];
            for (int i = 0; i < data.length; i++) {
                int col = targets == null ? i : targets[i];
                row[col] = normalize(col < names.length ? names[col] : "", data[i]);
            }
            // An empty model cell takes the model id argument, converted with default 0L; rows
            // restored without a model id keep what they carry.
            if ((row[modelCol] == null || "".equals(row[modelCol])) && modelId != null && !modelId.isEmpty()) {
                row[modelCol] = MRPUtil.convert(modelId, 0L);
            }
            // a requirement's quantity to cover is its quantity until the balance sets it
            if (supplyQtyCol != null && row[supplyQtyCol] == null) {
                // Whenever a row lacks __SUPPLY_QTY__, the table must also have a QTY column here.
                row[supplyQtyCol] = row[colIdx.get(RequireField.QTY.name())];
            }
            // Rows go after any already loaded and nothing is deduplicated, so restoring the same
            // chunk twice doubles its rows.
            tbl.getSrcDatas().add(row);
        }
    }

    private static int[] columnsOf(Map<String, Integer> colIdx, String[] metas) {
        Map<String, Integer> byName = new HashMap<>();
        for (Map.Entry<String, Integer> col : colIdx.entrySet()) {
            // putIfAbsent keeps the first of two names that differ only in case, in colIdx's
            // iteration order.
            byName.putIfAbsent(col.getKey().toUpperCase(Locale.ENGLISH), col.getValue());
        }
        int[] ret = new int[metas.length];
        for (int i = 0; i < metas.length; i++) {
            // The English locale keeps upper-casing independent of the default locale, such as one
            // with the Turkish dotless i.
            Integer col = byName.get(metas[i].toUpperCase(Locale.ENGLISH));
            if (col == null) {
                // An unknown name becomes a new column at the next free index, in both maps, so a
                // repeat of it later in metas reuses it. Example: with 20 columns, an unknown
                // "EXTRA" becomes column 20 and colIdx grows to 21.
                col = colIdx.size();
                colIdx.put(metas[i], col);
                byName.put(metas[i].toUpperCase(Locale.ENGLISH), col);
            }
            ret[i] = col;
        }
        return ret;
    }

    /**
     * The value in the table's type for the column: numbers of quantity-like columns become
     * BigDecimal, of __PRIORITY_LEVEL__ and MATERIALATTR Integer, other integers Long.
     */
    private static Object normalize(String col, Object value) {
        // Non-numbers, null included, pass through unchanged.
        if (!(value instanceof Number)) {
            return value;
        }
        // Matching is by case-sensitive substring and comes first: "__SUPPLY_QTY__" hits QTY,
        // while "baseqty" hits nothing; an empty column name never matches.
        for (String part : QTY_PARTS) {
            if (col.contains(part)) {
                return MRPUtil.toBigDecimal(value);
            }
        }
        if (SupplyField.__PRIORITY_LEVEL__.name().equals(col) || SupplyField.MATERIALATTR.name().equals(col)) {
            return MRPUtil.convert(value, 0);
        }
        // Only Integer, Short and Byte widen to Long; Long, Double, BigDecimal and other types
        // stay as they are. Example: Integer 7 in a column "SEQ" becomes 7L, while Double 7.0
        // stays 7.0.
        return value instanceof Integer || value instanceof Short || value instanceof Byte ? Long.valueOf(((Number) value).longValue()) : value;
    }

    @Override
    public boolean isReplace() {
        return replace;
    }

    @Override
    public boolean isYield() {
        // getBooleanValue reads an absent flag as false; isMRP instead passes Boolean.TRUE as its
        // default.
        return settings.getBooleanValue("yield");
    }

    @Override
    public boolean isSpecialPlan() {
        return settings.getBooleanValue("specialPlan");
    }

    @Override
    public boolean isScrapRation() {
        return settings.getBooleanValue("scrapRation");
    }

    @Override
    public boolean isReorderPoint() {
        return settings.getBooleanValue("reorderPoint");
    }

    @Override
    public boolean isMPS() {
        return settings.getBooleanValue("mps");
    }

    @Override
    public boolean isMRP() {
        return MRPUtil.convert(settings.get("mrp"), Boolean.TRUE);
    }

    @Override
    public boolean isAllowPast() {
        return settings.getBooleanValue("allowPast");
    }

    @Override
    public HashSet<String> getRequirorgs() {
        // Org ids are kept as text whatever their JSON type, so 100 and "100" are one entry.
        HashSet<String> ret = new HashSet<>();
        JSONArray orgs = settings.getJSONArray("requireOrgs");
        if (orgs != null) {
            for (Object org : orgs) {
                ret.add(String.valueOf(org));
            }
        }
        return ret;
    }

    @Override
    public Set<Long> getAllPlanTags() {
        Set<Long> ret = new HashSet<>();
        JSONObject tags = settings.getJSONObject("planTags");
        if (tags != null) {
            for (String tag : tags.keySet()) {
                // Tag ids are the keys of "planTags"; a key that is not a whole number makes
                // Long.valueOf throw NumberFormatException.
                ret.add(Long.valueOf(tag));
            }
        }
        return ret;
    }

    /**
     * [id, number, name] of the plan tag; number and name are null for an unknown tag.
     */
    @Override
    public String[] getPlanTagInfo(String planTag) {
        JSONObject tags = settings.getJSONObject("planTags");
        JSONObject tag = tags == null ? null : tags.getJSONObject(planTag);
        return new String[] { planTag, tag == null ? null : tag.getString("number"), tag == null ? null : tag.getString("name") };
    }

    /**
     * [number, name] of the material; [id, id] for an unknown material.
     */
    @Override
    public String[] getMaterialDataById(String materialId) {
        JSONObject material = getMaterial(materialId);
        if (material == null) {
            return new String[] { materialId, materialId };
        }
        return new String[] { material.getString("number"), material.getString("name") };
    }

    private JSONObject getMaterial(Object materialId) {
        JSONObject materials = settings.getJSONObject("materials");
        // Materials are keyed by id text, so a Long id and its string form find the same entry.
        return materials == null ? null : materials.getJSONObject(String.valueOf(materialId));
    }

    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        JSONObject types = settings.getJSONObject("supplyBillTypes");
        // Keys are the material attribute as text, e.g. 10040 looks up "10040"; without a match
        // the RequireDataModel service's output type is used.
        String type = types == null ? null : types.getString(String.valueOf(materialAttr));
        return type == null ? getService(RequireDataModel.class).getOutputType() : type;
    }

    @Override
    public int[] getSupplyPrioritys() {
        JSONArray prioritys = settings.getJSONArray("supplyPrioritys");
        // An absent list gives an empty array; a null element fails when unboxed.
        return prioritys == null ? new int[0] : prioritys.toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public Map<String, Object> getPriorityRelations() {
        return getService(PlanModel.class).getPriorityRelations();
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        // An absent mode means RECALC, while an absent apply type or OOR strategy below gives
        // null; a present name must match a constant or valueOf throws IllegalArgumentException.
        String mode = settings.getString("priorityLevelCalcMode");
        return mode == null ? PriorityLevelCalcMode.RECALC : PriorityLevelCalcMode.valueOf(mode);
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        String type = settings.getString("priorityLevelApplyType");
        return type == null ? null : PriorityLevelApplyType.valueOf(type);
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        String strategy = settings.getString("oorDataResolveStrategy");
        return strategy == null ? null : OORBillResolveStrategy.valueOf(strategy);
    }

    /**
     * Model id to its BillSplitStrategy.
     */
    @Override
    public Map<String, Object> strategys() {
        return strategys;
    }

    /**
     * These getters return the instance's own maps, not copies, so entries a caller adds are seen
     * only by later calls on this environment.
     */
    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCacheData;
    }

    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        return removePlanOrders;
    }

    @Override
    public Map<Long, List<RSMapping>> getRsMappings() {
        return rsMappings;
    }

    @Override
    public Map<String, Object> getRichQtyMap() {
        return richQtyMap;
    }

    @Override
    public Map<String, Object> getSpecialCycleCache() {
        return specialCycleCache;
    }

    @Override
    public void loadRequireMaterialExtProps() {
        // Fills rows of the current requirement table, the one last set by the constructor,
        // reInitRequireTbl or restoreRequireTbl.
        loadMaterialExtProps(requireTbl);
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData row) {
        loadMaterialExtProps(row);
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        loadMaterialExtProps(supplyTbl);
    }

    private void loadMaterialExtProps(AbstractDataTable<?> tbl) {
        for (int i = 0; i < tbl.size(); i++) {
            loadMaterialExtProps(tbl.fetchRow(i));
        }
    }

    /**
     * Copies the material's settings other than number and name into the row's empty columns.
     */
    private void loadMaterialExtProps(RowData row) {
        // The material id is read through the requirement MATERIAL field name, for supply rows as
        // well.
        JSONObject material = getMaterial(row.get(RequireField.MATERIAL.getName()));
        if (material == null) {
            return;
        }
        for (Map.Entry<String, Object> prop : material.entrySet()) {
            String col = prop.getKey();
            // Only null cells are filled, so values loaded with the row take precedence. Each
            // value is normalized by its property name, so a numeric "LOTSIZE" becomes BigDecimal.
            if (!"number".equals(col) && !"name".equals(col) && row.get(col) == null) {
                row.update(col, normalize(col, prop.getValue()));
            }
        }
    }

    @Override
    public IMRPDataSourceResolver getDataSourceResolver() {
        JSONObject rowChecks = settings.getJSONObject("rowChecks");
        // Null without "rowChecks"; otherwise a new resolver on each call.
        return rowChecks == null ? null : new KDCloudDataSourceResolver(rowChecks);
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return new KDCloudDataFetcher();
    }

    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        return new KDCloudMappingSaver();
    }

    /**
     * The merge rule of the settings' "mergeRules"; an unknown rule groups nothing and splits
     * nothing.
     */
    @Override
    public MergeDataTable createMergeTable(String mergeRuleId) {
        JSONObject rules = settings.getJSONObject("mergeRules");
        JSONObject rule = rules == null ? null : rules.getJSONObject(mergeRuleId);
        if (rule == null) {
            return new MergeDataTable(new ArrayList<>(), BigDecimal.ZERO);
        }
        JSONArray attrs = rule.getJSONArray("groupAttrs");
        // splitBatch is handed to MRPUtil.convert with a zero default; group attributes are read
        // as strings.
        return new MergeDataTable(attrs == null ? new ArrayList<>() : attrs.toJavaList(String.class),
                MRPUtil.convert(rule.get("splitBatch"), BigDecimal.ZERO));
    }

    /**
     * For each requirement whose supply org is not its requirement org: [the requirement, a
     * transfer supply of its quantity into the requirement org]. The balance maps the requirement
     * to the transfer supply and turns a copy of it into the supply org's requirement. A requirement
     * without another supply org is mapped short instead, for a planned order of its own org. Each
     * is to be covered for its quantity (__SUPPLY_QTY__); the part split off it before (its row's
     * balanced mapping, which shows the full quantity) keeps only what its supplies cover.
     */
    @Override
    public List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> requires) {
        List<RowData[]> ret = new ArrayList<>();
        for (RequireRowData require : requires) {
            // QTY is read as a BigDecimal with zero as default.
            BigDecimal qty = MRPUtil.convert(require.get(RequireField.QTY.getName()), BigDecimal.ZERO);
            RSMapping split = calcBalanceDetails().getMappingByRequireRowIdx(require.getRowIdx());
            // This runs before the row's own __SUPPLY_QTY__ is reset below. Example: a balanced
            // part whose __SUPPLY_QTY__ is 100 and a requirement QTY of 30 leave the part at 70.
            if (split != null && split.getRequire().isBalanced()) {
                RequireRowData part = split.getRequire();
                part.update(RequireField.__SUPPLY_QTY__.getName(), part.getBigDecimal(RequireField.__SUPPLY_QTY__.getName()).subtract(qty));
            }
            // Reset for every requirement, whether it ends up with a transfer supply or a short
            // mapping.
            require.update(RequireField.__SUPPLY_QTY__.getName(), qty);
            Object requireOrg = require.get(RequireField.PRODUCTIONORGUNIT.getName());
            Object supplyOrg = require.get(RequireField.SUPPLYORGUNIT.getName());
            // Orgs are compared as text, so 100 and "100" are the same org; a missing supply org
            // counts as the same.
            if (supplyOrg == null || String.valueOf(supplyOrg).equals(String.valueOf(requireOrg))) {
                // Mapped with no supplies and MatchType.LESS, and no pair is returned for it.
                calcBalanceDetails().addMapping(require, new ArrayList<>(), MatchType.LESS);
                continue;
            }
            // Built with row index -1 over the supply table's columns; every cell is null until
            // set below.
            RowData supply = new RowData(supplyTbl.getSrcDatas(), -1, supplyTbl.getColIdx(), new Object[supplyTbl.getColIdx().size()]);
            supply.update(SupplyField.MATERIAL.getName(), require.get(RequireField.MATERIAL.getName()));
            supply.update(SupplyField.MATERIALATTR.getName(), require.get(RequireField.MATERIALATTR.getName()));
            supply.update(SupplyField.BASEUNIT.getName(), require.get(RequireField.BASEUNIT.getName()));
            supply.update(SupplyField.QTY.getName(), require.get(RequireField.QTY.getName()));
            supply.update(SupplyField.DATE.getName(), require.get(RequireField.DATE.getName()));
            // Both the supply org and the stock org take the requirement org, not the
            // requirement's supply org.
            supply.update(SupplyField.SUPPLYORGUNIT.getName(), requireOrg);
            supply.update(SupplyField.STOCKORG.getName(), requireOrg);
            supply.update(SupplyField.BILL_ENTITY.getName(), getService(RequireDataModel.class).getOutputType());
            supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.TRUE);
            supply.update(CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("新建协同计划单", "MRPUtil_0", "mmc-mrp-mservice"));
            ret.add(new RowData[] { require, supply });
        }
        return ret;
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        if (dateManager == null) {
            Map<String, Set<Long>> offDays = new HashMap<>();
            Set<String> weekendOffOrgs = new HashSet<>();
            JSONObject calendars = settings.getJSONObject("calendars");
            if (calendars != null) {
                for (String org : calendars.keySet()) {
                    JSONObject calendar = calendars.getJSONObject(org);
                    Set<Long> days = new HashSet<>();
                    // Each off day is parsed from its text by MRPUtil.toDate and kept as epoch
                    // millis; an org without offDays still gets an empty set and its own calendar.
                    JSONArray off = calendar.getJSONArray("offDays");
                    if (off != null) {
                        for (Object day : off) {
                            days.add(MRPUtil.toDate(String.valueOf(day)).getTime());
                        }
                    }
                    offDays.put(org, days);
                    // An org with "weekends" set also has Saturdays and Sundays off.
                    if (calendar.getBooleanValue("weekends")) {
                        weekendOffOrgs.add(org);
                    }
                }
            }
            // Every calendar numbers working days from the plan date of the RunLogModel service.
            dateManager = new MRPWorkCalendarManager(getPlanDate(), offDays, weekendOffOrgs);
        }
        return dateManager;
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return flexDataTable;
    }

    /**
     * The supplies of the org first, then by priority and date (the supply table's order).
     */
    @Override
    public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> supplys, String strategy, boolean isCenterWarehouseCycle) {
        return supplyTbl.sortByPriority(orgId, supplys, strategy);
    }

    /**
     * Logs the kitting messages and keeps them in the run cache, in the group "runlog-" plus the
     * run log number.
     */
    private class LogRecorder implements IMRPLogRecorder {

        @Override
        public void updateSubStepLog(int level, String tag, String msg) {
            logger.warn(String.format("ctxid: %s, runlog: %s, level: %s, %s: %s", mrpContextId, getRunLogNumber(), level, tag, msg));
            // LinkedHashMap keeps level, tag and msg in that order in the stored JSON.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("level", level);
            entry.put("tag", tag);
            entry.put("msg", msg);
            // The sub-key is the next value of the process-wide sequence, so entries never
            // overwrite each other and the group's order is arrival order. A null run log number
            // gives the group "runlog-null".
            MRPCacheManager.getInst().putSubData(KDCloudCPSEnv.this, "runlog-" + getRunLogNumber(),
                    String.valueOf(LOG_SEQ.incrementAndGet()), JSON.toJSONString(entry));
        }

        /**
         * Messages are stored as they come, so there is nothing left to save.
         */
        @Override
        public void saveStepLog(boolean isFinished) {
        }
    }
}
