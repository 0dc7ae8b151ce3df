package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class DataBalanceUtil {
    public static List<Integer> singleSamePeriodOccupy(RequireRowData require, IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
    public static MatchType singleModifyOccupy(RequireRowData require, IMRPEnvProvider ctx, List<RowData> occupyData) {
        throw new UnsupportedOperationException("not yet");
    }
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData require, RowData supply, int requirePeriod, int supplyPeriod, int tolerOfDelay, int tolerOfForward, OrgBasedCalendarModel rOcm) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable) {
        throw new UnsupportedOperationException("not yet");
    }
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable, SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {
        throw new UnsupportedOperationException("not yet");
    }
    public static BigDecimal getDetailQty(BigDecimal rQty, BigDecimal virtualQty, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isEnableStorageSupply(IMRPEnvProvider ctx, RowData supply, String orgId, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Long getSupplyPlanScope(IMRPEnvProvider ctx, SupplyStruct ss, Long supplyOrg, String materialId, boolean flag, String cacheKey, RowData supply) {
        throw new UnsupportedOperationException("not yet");
    }
}
