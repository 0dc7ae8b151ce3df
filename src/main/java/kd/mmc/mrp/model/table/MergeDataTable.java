package kd.mmc.mrp.model.table;

import java.math.BigDecimal;

public class MergeDataTable {
    public BigDecimal getSplitBatch() {
        throw new UnsupportedOperationException("not yet");
    }
}
