package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.QueryTimeout;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

abstract class AbstractMRPResDataQueryResolver implements IEventResolver {
    protected static final Log logger = LogFactory.getLog(AbstractMRPResDataQueryResolver.class);
    protected String modelId;
    protected IMRPEnvProvider ctx;
    protected MRPEvent event;
    protected String prefix;
    protected long startTs = System.currentTimeMillis();

    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.ctx = ctx;
        this.event = event;
        modelId = event.getParam(MultiThreadCacheKey.KEY_MODEL_ID).toString();
        Object filterStr = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        String filter = (filterStr == null ? null : filterStr.toString());
        boolean isSelectMaterialPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN),Boolean.FALSE);
        Set<String> metaCols = getMetaKeyCols(ctx);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner evtid: %s, modelid: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), modelId, this.getClass().getName()));
        long start = System.currentTimeMillis();
        DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(modelId, metaCols, filter, "supply-".equals(prefix) || isSelectMaterialPlan);
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-fetchdatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), (System.currentTimeMillis() - start), this.getClass().getName()));
        start = System.currentTimeMillis();
        try (QueryTimeout timeout = DB.timeout(1200)) {
            this.saveDatas(rs.getMetas(), rs.getData(), metaCols, ctx.getDataSourceResolver(), rs.getModelId(), rs.getModelNumber());
        } catch (Exception e) {
            throw new RuntimeException(String.format("mrprunner-dataset-execute-failed: %s.%s", rs.getModelId(), rs.getModelNumber()), e);
        } finally {
            rs.getData().close();
        }
        logger.warn(String.format("ctxid: %s, evtid: %s, mrprunner-savedatas evtid: %s, timecost: %s, resolver: %s",
                ctx.getMRPContextId(), event.getEventId(), event.getEventId(), (System.currentTimeMillis() - start), this.getClass().getName()));
    }

    protected abstract Set<String> getMetaKeyCols(IMRPEnvProvider ctx);

    protected void prepare(String[] metas) {
    }

    protected void visitRow(Object[] row) {
    }

    protected void finish() {
    }

    private void saveDatas(String[] metas, DataSet ds, Set<String> metaCols, IMRPDataSourceResolver dataResolver, String resId, String resNumber) {
        this.prepare(metas);
        RowMeta rowMeta = ds.getRowMeta();
        metaCols.removeIf(s -> rowMeta.getFieldIndex(s, false) < 0);
        MRPCacheManager.getInst().putData(ctx, modelId, event.getEventId());
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaKey(event.getEventId(), modelId), JSON.toJSONString(metas, SerializerFeature.DisableCircularReferenceDetect));
        Set<String> groups = new HashSet<>();
        int rowCount = 0;
        StringBuilder metaKey = new StringBuilder();
        DataSet metaRs;
        if (metaCols.isEmpty()) {
            metaRs = ds;
        } else {
            metaRs = ds.orderBy(metaCols.toArray(new String[0]));
        }
        ArrayList<Object[]> datas = null;
        String lastRowKey = null;
        Map<String, Integer> rcBuffer = new HashMap<>(7);
        while (metaRs.hasNext()) {
            Row data = metaRs.next();
            if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data)) {
                continue;
            }
            rowCount += 1;
            metaKey.setLength(0);
            // group key: values of the meta key columns joined by \u0001
            for (String label : metaCols) {
                if (metaKey.length() != 0) {
                    metaKey.append('\u0001');
                }
                metaKey.append(data.get(label));
            }
            String rowKey = metaKey.toString();
            if (datas == null || !rowKey.equals(lastRowKey)) {
                // rows are sorted by key, so a new key closes the previous group
                if (datas != null && !datas.isEmpty()) {
                    MRPCacheManager.getInst().putSubData(ctx, prefix + lastRowKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
                    rcBuffer.put(lastRowKey, datas.size());
                }
                datas = new ArrayList<>();
                lastRowKey = rowKey;
                groups.add(rowKey);
            }
            Object[] row = new Object[metas.length];
            for (int i = 0; i < row.length; i++) {
                String label = metas[i];
                Object val = data.get(label);
                row[i] = val;
            }
            this.visitRow(row);
            datas.add(row);
        }
        if (datas != null && !datas.isEmpty()) {
            MRPCacheManager.getInst().putSubData(ctx, prefix + lastRowKey, MRPRuntimeConsts.getDataKey(event.getEventId(), modelId, ""), JSON.toJSONString(datas, SerializerFeature.DisableCircularReferenceDetect));
            rcBuffer.put(lastRowKey, datas.size());
        }
        MRPCacheManager.getDStore(ctx.getMRPContextId()).mapMSet(MRPRuntimeConsts.getSummarizeKey(ctx.getMRPContextId()), rcBuffer);
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId), JSON.toJSONString(groups, SerializerFeature.DisableCircularReferenceDetect));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), JSON.toJSONString(rowCount));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId), JSON.toJSONString((System.currentTimeMillis() - startTs) / 1000.0 / 60.0));
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getMetaColsKey(event.getEventId(), modelId), JSON.toJSONString(new ArrayList(metaCols), SerializerFeature.DisableCircularReferenceDetect));
        this.finish();
    }
}
