package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

/**
 * A dynamic merge cycle: the mapping that heads it and how many requirements it has taken.
 */
public class DynamicCycleVo {

    private final RSMapping rsMapping;

    private int count = 1;

    public DynamicCycleVo(RSMapping rsMapping) {
        // The count starts at 1, so the mapping that opens the cycle counts as its first
        // requirement.
        this.rsMapping = rsMapping;
    }

    public RSMapping getRsMapping() {
        return rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
