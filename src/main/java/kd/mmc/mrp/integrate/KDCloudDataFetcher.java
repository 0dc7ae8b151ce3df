package kd.mmc.mrp.integrate;

import java.util.Set;

import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

public class KDCloudDataFetcher implements IMRPDataFetcher {

    @Override
    public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
}
