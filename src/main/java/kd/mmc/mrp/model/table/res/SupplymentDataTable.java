package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class SupplymentDataTable {
    public int size() {
        throw new UnsupportedOperationException("not yet");
    }
    public void clear() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setLLC(int llc) {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, Integer> getColIdx() {
        throw new UnsupportedOperationException("not yet");
    }
    public GridData getSrcDatas() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getValue(String field, int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public void updateValue(String field, int rowIdx, Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    public RowData fetchRow(int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<RowData> fetchRow(List<Integer> rowIdxs) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<RowData> fetchRow(List<Integer> rowIdxs, boolean flag) {
        throw new UnsupportedOperationException("not yet");
    }
    public void lock(List<Integer> supplyRowIdxs, Integer requireRowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, Integer> getR2Row() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, Integer> getS2Col() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, ReserveData> getS2Reserve() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, ReserveData> getReserveDatas() {
        throw new UnsupportedOperationException("not yet");
    }
    public Map<String, BigDecimal> getSingleSpSumQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> reserveDatas) {
        throw new UnsupportedOperationException("not yet");
    }
    public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> reserveDatas) {
        throw new UnsupportedOperationException("not yet");
    }
    public void clearReserveDataCache() {
        throw new UnsupportedOperationException("not yet");
    }
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData require) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<Integer> sortByPriority(String orgId, List<Integer> supplys, String strategy) {
        throw new UnsupportedOperationException("not yet");
    }
}
