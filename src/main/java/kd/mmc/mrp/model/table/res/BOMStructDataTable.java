package kd.mmc.mrp.model.table.res;

import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RowData;

public class BOMStructDataTable {
    public void clear() {
        throw new UnsupportedOperationException("not yet");
    }
    public Object getValue(String field, int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
    public ColumnDatas getCol(String field) {
        throw new UnsupportedOperationException("not yet");
    }
    public RowData fetchRow(int rowIdx) {
        throw new UnsupportedOperationException("not yet");
    }
}
