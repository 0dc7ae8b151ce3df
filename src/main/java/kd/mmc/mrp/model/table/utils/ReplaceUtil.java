package kd.mmc.mrp.model.table.utils;

import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class ReplaceUtil {
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl, List<Integer> supplys, ReplaceStruct replaceStruct) {
        throw new UnsupportedOperationException("not yet");
    }
    public static List<RequireRowData> replaceOp(List<RequireRowData> unFullRequires, SupplymentDataTable supplyTbl, RequireRowData require, IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Set<String> getReplaceMaterialCol(RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
}
