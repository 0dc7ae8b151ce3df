/*
 * Counts the supply rows the base class visits and stores the count in the cache under this event
 * and model.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public class MRPSupplyDataQueryResolver extends AbstractMRPResDataQueryResolver {

    public MRPSupplyDataQueryResolver() {
        prefix = "supply-";
    }

    /**
     * 字段key.
     */
    private Set<String> cols;

    @Override
    protected Set<String> getMetaKeyCols(IMRPEnvProvider ctx) {
        if (cols == null) {
            cols = new HashSet<>();
            // Only the supply entry's material field is preset as the query key.
            cols.add("entryentity.material");
            return cols;
        } else {
             return cols;
        }
    }

    int rowCount = 0;
    @Override
    protected void visitRow(Object[] row) {
        rowCount++;
    }

    @Override
    protected void finish() {
        // Stores the row count once all rows have been visited.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getRowCountKey(event.getEventId(), modelId), JSON.toJSONString(rowCount));
    }
}
