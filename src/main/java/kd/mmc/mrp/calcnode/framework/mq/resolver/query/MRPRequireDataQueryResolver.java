/*
 * Counts customer requirement rows and collects two sets from them: configured-code/production-org
 * pairs and track numbers. prepare must run first to find the column indexes in metas. visitRow
 * then reads each row through those indexes, and finish writes both sets and the count to the
 * cache.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPRequireDataQueryResolver extends AbstractMRPResDataQueryResolver {

    public MRPRequireDataQueryResolver() {
        prefix = "require-";
    }

    /**
     * 字段key.
     */
    private Set<String> cols;

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            // Only the requirement entry's material field is preset as the query key.
            cols.add("entryentity.material");
            return cols;
        } else {
             return cols;
        }
    }

    //客户需求行数统计
    int rowCount = 0;

    //标准版客户需求下的 配置选项需要比较
    int idx;
    int trackIdx;

    int orgIdx;
    /**
     * Entries look like "5-7", for configured code 5 and org 7.
     */
    Set<String> configs = new HashSet<>(16);
    Set<Long> tracks = new HashSet<>(16);
    @Override
    protected void prepare(String[] metas) {
        // Each index is -1 when its column is absent, which turns that part of visitRow off.
        idx = getRowIndex(metas, DefaultField.RequireField.CONFIGUREDCODE.getName());
        trackIdx = getRowIndex(metas,DefaultField.RequireField.TRACKNUMBER.getName());
        orgIdx = getRowIndex(metas,DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
    }

    @Override
    protected void visitRow(Object[] r) {
        rowCount++;
        if(idx >= 0 || trackIdx >= 0){
            // A pair is recorded only when both columns exist and both values convert to positive
            // numbers; missing or zero values are skipped.
            if (idx >= 0 && orgIdx >= 0 ) {
                Long v = MRPUtil.convert(r[idx], 0L);
                Long org = MRPUtil.convert(r[orgIdx], 0L);
                if (v  > 0 && org > 0) {
                    configs.add(v.toString() + '-' + org);
                }
            }
            if(trackIdx >= 0){
                Long v =MRPUtil.convert(r[trackIdx],0L);
                if(v > 0){
                    tracks.add(v);
                }
            }
        }
    }

    @Override
    protected void finish() {
        // Both sets are stored under context-level keys, with a sub-key for this event and model.
        MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireConfigKey(ctx.getMRPContextId()), MRPRuntimeConsts.getDataKey(event.getEventId(),modelId,""), JSON.toJSONString(configs));
        MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getRequireTrackKey(ctx.getMRPContextId()), MRPRuntimeConsts.getDataKey(event.getEventId(),modelId,""), JSON.toJSONString(tracks));

        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), modelId), JSON.toJSONString(rowCount));

    }

    // 按列名(忽略大小写)查找下标, 找不到返回-1.
    protected int getRowIndex(String[] metas, String col) {
    	
    	// Returns the first column that matches without regard to case.
    	for(int i=0;i<metas.length;i++) {
    		if(metas[i].equalsIgnoreCase(col)) {
    			return i;
    		}
    	}
    	return -1;
    }
}
