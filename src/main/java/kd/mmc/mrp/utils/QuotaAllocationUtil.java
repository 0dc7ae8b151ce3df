package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.vo.DynamicCycleVo;

public class QuotaAllocationUtil {
    public static BigDecimal richMappingSupply(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache) {
        throw new UnsupportedOperationException("not yet");
    }
    public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isHaveChild(RSMapping mapping, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean checkMergeQtyUpZero(RSMapping mapping) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void setSupplierRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void setSupplierAndOnlyDetailRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void setSupplierChildMappings(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier, Long poId, String poNum) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void mergeCycleRsMapping(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> rsMappingMap, RSMapping mapping, Map<Integer, Boolean> cache) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void addNewDynamicVo(Date date, Map<Long, List<RSMapping>> rsMappingMap, List<DynamicCycleVo> dynamicCycleVos, RSMapping mapping) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean requireMatch(IMRPEnvProvider ctx, RSMapping m1, RSMapping m2, Map<Integer, Boolean> cache) {
        throw new UnsupportedOperationException("not yet");
    }
}
