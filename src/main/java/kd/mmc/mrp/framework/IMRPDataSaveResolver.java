/*
 * Declares saving a run's balance mappings, optionally also writing them out, and reporting a
 * count of created planned orders.
 */
package kd.mmc.mrp.framework;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

public interface IMRPDataSaveResolver {
    List<Map<String, Object>> saveMapping(IMRPEnvProvider ctx, List<RSMapping> mappings);
    void saveMappingAndWriteRedis(IMRPEnvProvider ctx, List<RSMapping> mappings);
    int getCreatePoCount();
}
