package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.vo.MergeCycleVo;

public class MRPUtil {
    public static <T> T convert(Object value, T defaultValue) {
        throw new UnsupportedOperationException("not yet");
    }
    public static BigDecimal toBigDecimal(Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        throw new UnsupportedOperationException("not yet");
    }
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        throw new UnsupportedOperationException("not yet");
    }
    public static BigDecimal calcYield(BigDecimal yield, Object baseUnit, BigDecimal qty, IMRPEnvProvider ctx, boolean isSupply) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String appendExceptionMsg(Object oldMsg, String msg) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String appendExceptionNumber(Object oldNumber, String number) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String subExceptionMsg(String msg) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean hasException(String exceptionNumber) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean hasExceptionSupply(String exceptionNumber) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isExceededQty(BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isNeedReserve(IMRPEnvProvider ctx, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Set<Long> setStringParseLong(Set<String> values) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Date addDays(Date date, int days) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Date normalize(Date date) {
        throw new UnsupportedOperationException("not yet");
    }
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
        throw new UnsupportedOperationException("not yet");
    }
    public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long date, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean transferRequire(Set<String> requireOrgs, Object originRequireOrg, String supplyOrgId, RowData supply, RequireRowData require, RequireRowData transfer, DataBalanceTable detailTbl) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public static String[] genBatchPONum(IMRPEnvProvider ctx, String orgId, int size) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
        throw new UnsupportedOperationException("not yet");
    }
    public static List<MergeCycleVo> getMergeCycleVos(IMRPEnvProvider ctx, long specialPeriod) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void dealSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialPeriod) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void dealDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int dynamicPeriod) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void dealFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int fixedPeriod) {
        throw new UnsupportedOperationException("not yet");
    }
}
