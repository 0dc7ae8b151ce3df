package kd.mmc.mrp.model.table;

import java.math.BigDecimal;

import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;

/**
 * The adjust suggestion for one matched supply: the suggested date (epoch millis), the suggested
 * quantity and the kind of adjustment.
 */
public class AdjustSuggestTable {

    private Long suggestDate;

    private BigDecimal suggestQty;

    private BillAdjustStrategy strategy = BillAdjustStrategy.NONE;

    public Long getSuggestDate() {
        return suggestDate;
    }

    public void setSuggestDate(Long suggestDate) {
        this.suggestDate = suggestDate;
    }

    public BigDecimal getSuggestQty() {
        return suggestQty;
    }

    public void setSuggestQty(BigDecimal suggestQty) {
        this.suggestQty = suggestQty;
    }

    public BillAdjustStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(BillAdjustStrategy strategy) {
        this.strategy = strategy;
    }
}
