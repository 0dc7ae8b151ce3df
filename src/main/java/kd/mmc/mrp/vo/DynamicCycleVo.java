package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

public class DynamicCycleVo {
    public RSMapping getRsMapping() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getCount() {
        throw new UnsupportedOperationException("not yet");
    }
    public void setCount(int count) {
        throw new UnsupportedOperationException("not yet");
    }
}
