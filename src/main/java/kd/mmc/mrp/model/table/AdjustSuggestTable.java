package kd.mmc.mrp.model.table;

import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;

/**
 * The adjust suggestion for one matched supply: the kind of adjustment and the suggested date
 * (epoch millis).
 */
public class AdjustSuggestTable {

    /**
     * Null until a date is suggested; boxed, so a missing date differs from epoch 0.
     */
    private Long suggestDate;

    /**
     * Starts as NONE, so an entry nobody set suggests no adjustment.
     */
    private BillAdjustStrategy strategy = BillAdjustStrategy.NONE;

    public Long getSuggestDate() {
        return suggestDate;
    }

    public void setSuggestDate(Long suggestDate) {
        this.suggestDate = suggestDate;
    }

    public BillAdjustStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BillAdjustStrategy strategy) {
        this.strategy = strategy;
    }
}
