package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class RequireRowData extends RowData {
    public RequireRowData(GridData srcDatas, int rowIdx, Map<String, Integer> colIdx, Object[] values) {
    }
    public RequireRowData clone() {
        throw new UnsupportedOperationException("not yet");
    }
    public Integer getRowIdx() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setRowIdx(int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isBalanced() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setBalanced(boolean balanced) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<Integer> getOccupys() {
        throw new UnsupportedOperationException("not yet");
    }
    public RowData getBomRow() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setBomRow(RowData bomRow) {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getNewQrequireQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setNewQrequireQty(BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
}
