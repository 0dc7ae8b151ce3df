package kd.mmc.mrp.model.table.utils;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RowData;

public class DataMatchUtils {
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData require, IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
    public static List<Integer> findSupplysUtil(boolean isCenterWarehouseCycle, RowData require, IMRPEnvProvider ctx, boolean isNullValueMatch) {
        throw new UnsupportedOperationException("not yet");
    }
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> bomChildrenCache, String bomFID) {
        throw new UnsupportedOperationException("not yet");
    }
}
