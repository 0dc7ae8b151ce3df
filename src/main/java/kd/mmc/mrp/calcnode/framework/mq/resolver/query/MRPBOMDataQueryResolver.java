/*
 * Loads BOM rows for one resource model and writes them to the MRP cache in batches. When selected
 * or required materials exist, it expands the BOM level by level: the child materials found in one
 * fetch become the material filter for the next fetch, until no new children appear. Each batch is
 * stored as a JSON array of row arrays under prefix plus batch number. The batch numbers, total
 * row count, column metas and query time are also written to the cache. `execute` fills `metaCols`
 * and `metas`, which `saveDatas` then persists.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * bom资源查询.<br/>
 */
public class MRPBOMDataQueryResolver extends AbstractMRPResDataQueryResolver {

    public MRPBOMDataQueryResolver() {
        // The prefix is joined with the batch number to form sub-keys such as "bom-0" and "bom-1".
        prefix = "bom-";
    }

    /**
     * Created on first use and then shared by every execute call on this instance, so the clear in
     * execute also empties this field.
     */
    private Set<String> cols;

    /**
     * Fetches rows and keeps those the data source resolver accepts. Each kept row's values are
     * copied in metas order and flushed to the cache each time cnt rows pile up. The remaining
     * rows are flushed at the end, followed by the batch keys, the row count and the data from
     * saveDatas.
     */
    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx){
        this.ctx = ctx;
        this.event = event;
        // modelId selects the mrp_resource_dataconfig record below and is part of every cache key
        // this method writes.
        this.modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        // 查询资源调用的关键字key.
        Set<String> metaCols = this.getMetaKeyCols(ctx);
        // 缓存清理.
        metaCols.clear();

        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s"
                , ctx.getMRPContextId()
                , event.getEventId()
                , event.getEventId()
                , modelId
                , this.getClass().getName()));

        long start = System.currentTimeMillis();


        // 选品物料.
        Set<String> requireMaterials = new HashSet<>(16);
        // The cached value is a JSON array of material IDs as strings; a blank value adds no
        // seeds.
        String json = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        if (StringUtils.isNotBlank(json)) {
        	requireMaterials.addAll(JSON.parseArray(json, String.class));
        }
        /*
         * 取决参数filterBomByRequireMaterial
         * 1.需要计算的物料；
         * 2.选品物料；
         */
        boolean filter_bom_by_require_material = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.FILTER_BOM_BY_REQUIRE_MATERIAL), Boolean.FALSE);
        // When this option is on, the required materials cached for the context are added as extra
        // seeds.
        if (filter_bom_by_require_material) {
        	String requireMaterialCache = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()));
        	if (StringUtils.isNotBlank(requireMaterialCache)) {
        		requireMaterials.addAll(JSON.parseArray(requireMaterialCache, String.class));
        	}
        }
        // With no seed IDs, no material filter is built and the loop below runs a single pass over
        // all BOM rows.
        boolean isSelectMaterial = !requireMaterials.isEmpty();
        // 下一层的物料ID.
        Set<Long> parentIds = MRPUtil.setStringParseLong(requireMaterials);
        // Taken from the first fetch only and reused for every row and for saveDatas.
        String[] metas = null;

        // 数据源过滤设置.
        IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();

        // 资源数据定义信息.
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        String resId = String.valueOf(mrpDs.get("id"));
        String resNumber = mrpDs.getString("number");

        // 每批次缓存的数据个数.
        Integer cnt = (Integer)ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        // splitKey numbers the cache batches; rowCount counts only the rows the resolver accepts.
        int splitKey = 0;
        int rowCount = 0;
        // cnt is both the list capacity and the flush size; a null config value fails when it is
        // unboxed here.
        ArrayList<Object[]> datas = new ArrayList<>(cnt);
        // Counts fetch passes, which equals the number of BOM levels expanded.
        int cll = 0;

        QFilter outFilter = null;
        if (isSelectMaterial) { // 筛选的bom数据.
            // Filters the source material field on the current parent IDs, so each pass returns
            // only the BOM rows of the previous level's children.
            String srcMaterialField = DataSourceUtil.getSrcMaterialField(mrpDs, DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
            outFilter = new QFilter(srcMaterialField, "in", parentIds);
        }

        /**
         * 单一计算时无需进行物料清单层展的查询
         */
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        do {
            // A child only triggers another pass if it has not been seen before, so repeated IDs
            // end the loop. A 100th pass means more than 99 levels and raises the overflow error.
            if (cll >= 99) {
                throw new MRPBizException(Errors.getOverflowMaxLlc());
            } else {
                final DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(modelId, metaCols, (outFilter == null ? null : outFilter.toSerializedString()), false);
                try {
                    DataSet dataSet = rs.getData();
                    // Cleared before rows are read, so only children found in this pass drive the
                    // next one.
                    parentIds.clear(); // 下一轮需要重新收集子物料的id.
                    RowMeta rowMeta = dataSet.getRowMeta();

                    // meta信息不需每次都序列化.
                    if (metas == null) {
                        metas = rs.getMetas();
                    }
                    Set<Long> featuretypes = new HashSet<>(2);
                    for (Row data : dataSet) {
                        // Rows the resolver rejects are neither cached, counted nor expanded.
                        if ((dataResolver == null)
                                || (dataResolver != null && dataResolver.isValidRowData(resId, resNumber, data))) {
                            // 子物料id.
                            Object child = rowMeta.getFieldIndex(DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH), false) >= 0 ? data.get(DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH)) : Long.valueOf(0);
                            if (isSelectMaterial) {
                                // add returns false for an ID already in requireMaterials, so each
                                // material is queued once. For example, with seed 10, a row with
                                // child 20 queues 20; if a later pass returns child 10, it is not
                                // queued again.
                                if ((child != null && Long.parseLong(child.toString()) > 0) && requireMaterials.add(String.valueOf(child))) {
                                    parentIds.add(Long.parseLong(child.toString()));
                                } else {
                                    // Reached when the child is missing, not positive or already
                                    // seen. A positive feature type is kept so its children can be
                                    // added after the pass; a missing column counts as 0.
                                    Long featuretype = rowMeta.getFieldIndex(DefaultField.BOMField.FEATURETYPE.getName().toLowerCase(Locale.ENGLISH), false) >= 0 ? MRPUtil.convert(data.get(DefaultField.BOMField.FEATURETYPE.getName().toLowerCase(Locale.ENGLISH)),
                                            Long.valueOf(0)) : Long.valueOf(0);
                                    if (featuretype > 0) {
                                        featuretypes.add(featuretype);
                                    }
                                }
                            }

                            // Values are stored in metas order so the cached arrays line up with
                            // the metas that saveDatas writes.
                            Object[] row = new Object[metas.length];
                            // 逐条处理
                            for (int i = 0; i < row.length; i++) {
                                String label = metas[i];
                                Object val = data.get(label);
                                row[i] = val;
                            }
                            datas.add(row);
                            rowCount++;

                            // With cnt 500, rows 1–500 go to "bom-0", "0" is added to metaCols and
                            // the list starts over.
                            if (datas.size() == cnt) {
                                MRPCacheManager.getInst().putSubData(
                                        ctx,
                                        prefix + splitKey,
                                        MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""),
                                        JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                                datas.clear();
                                metaCols.add(String.valueOf(splitKey));
                                splitKey++;
                            }
                        }
                    }
                    if(!featuretypes.isEmpty()){
                        // Children of the collected feature types that are not yet known join the
                        // next pass.
                        Set<Long> childs = cacheDatas.getChildByFeatureTypes(featuretypes);
                        for (Long cid : childs) {
                            if (requireMaterials.add(cid.toString())) {
                                parentIds.add(cid);
                            }
                        }
                    }
                } finally {
                    // Closes the dataset even when processing throws.
                    rs.getData().close();
                }
            }
            // Loops only when filtering by material, when new IDs were found and when this is not
            // a single calculation.
            cll++;
        } while ((isSelectMaterial && !parentIds.isEmpty()) && !requireDataModel.isIs_single_calc());
        // Stores the partial last batch under the current splitKey. For example, 1,234 rows with
        // cnt 500 end as "bom-0", "bom-1" and "bom-2" (234 rows), and metaCols holds "0", "1" and
        // "2".
        if (!datas.isEmpty()) {
            // SerializerFeature.DisableCircularReferenceDetect解决重复引用的问题.
            MRPCacheManager.getInst().putSubData(
                    ctx,
                    prefix + splitKey,
                    MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""),
                    JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            datas.clear();
            metaCols.add(String.valueOf(splitKey));
        }
        // 分批次key集合维护.
        MRPCacheManager.getInst().putData(
				ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId),
				JSON.toJSONString(metaCols, SerializerFeature.DisableCircularReferenceDetect));

		// 数据总行数.
		MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(Integer.valueOf(rowCount)));

        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s"
                , ctx.getMRPContextId()
                , event.getEventId()
                , event.getEventId()
                , System.currentTimeMillis() - start
                , this.getClass().getName()));

        start = System.currentTimeMillis();

        // Rows were already cached batch by batch, so no row map is passed.
        this.saveDatas(metas, null, metaCols);

        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s"
                , ctx.getMRPContextId()
                , event.getEventId()
                , event.getEventId()
                , System.currentTimeMillis() - start
                , this.getClass().getName()));
    }

    /**
     * 字段列表.<br/>
     */
    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            return cols;
        } else {
            return cols;
        }
    }

    /**
     * Stores the event ID under the modelId key as the loaded marker, then the metas, the minutes
     * elapsed since startTs (90,000 ms gives 1.5) and metaCols as a list.
     */
    protected void saveDatas(String[] metas, HashMap<String, ArrayList<Object[]>> rows, Set<String> metaCols) {
        // 仅仅将MRP_RESOURCE_ID作为已经进行数据加载的标识.
        MRPCacheManager.getInst().putData(ctx, modelId, event.getEventId());
        MRPCacheManager.getInst().putData(
                ctx,
                MRPRuntimeConsts.getMetaKey(event.getEventId(), modelId),
                JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));

        // 各查询耗时, 不区分分批次.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId), JSON.toJSONString(Double.valueOf((System.currentTimeMillis() - startTs) / 1000.0 / 60.0)));

        MRPCacheManager.getInst().putData(
                ctx,
                MRPRuntimeConsts.getMetaColsKey(event.getEventId(), modelId),
                JSON.toJSONString(new ArrayList<String>(metaCols), SerializerFeature.DisableCircularReferenceDetect));
    }
}
