package kd.mmc.mrp.integrate;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

public class KDCloudMappingSaver implements IMRPDataSaveResolver {

    @Override
    public List<Map<String, Object>> saveMapping(IMRPEnvProvider ctx, List<RSMapping> mappings) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void saveMappingAndWriteRedis(IMRPEnvProvider ctx, List<RSMapping> mappings) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public int getCreatePoCount() {
        throw new UnsupportedOperationException("not yet");
    }
}
