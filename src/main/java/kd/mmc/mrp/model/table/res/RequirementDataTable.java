package kd.mmc.mrp.model.table.res;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class RequirementDataTable {
    public RequirementDataTable(IMRPEnvProvider ctx, Set<String> cols) {
    }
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
    public void updateIndexValue(String field, int rowIdx, Object value) {
        throw new UnsupportedOperationException("not yet");
    }
    public void clearIndex(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public ColumnDatas getCol(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public RequireRowData fetchRow(int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<RequireRowData> fetchRow(List<Integer> rowIdxs) {
        throw new UnsupportedOperationException("not yet");
    }
    public void fill(RowData... rows) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isLock(int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean noLock() {
        throw new UnsupportedOperationException("not yet");
    }
    public void lockAll() {
        throw new UnsupportedOperationException("not yet");
    }
}
