package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.List;

/**
 * A requirement merge rule: the columns whose equal values put requirements in one group, and the
 * batch size merged quantities are split into (zero: no split).
 */
public class MergeDataTable {

    /**
     * The list passed in is kept as is, not copied, so later changes to it show through this rule.
     */
    private final List<String> groupAttrs;

    private final BigDecimal splitBatch;

    public MergeDataTable(List<String> groupAttrs, BigDecimal splitBatch) {
        this.groupAttrs = groupAttrs;
        this.splitBatch = splitBatch;
    }

    public List<String> getGroupAttrs() {
        return groupAttrs;
    }

    public BigDecimal getSplitBatch() {
        return splitBatch;
    }
}
