package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

/**
 * The share of a requirement that one supply org covers, and how it covers it.
 */
public class OrgSupplyStruct {

    /**
     * Nothing here checks the ratio's range or that one org's shares add up to a whole.
     */
    private final BigDecimal ratio;

    private final BillSupplyStrategy strategy;

    public OrgSupplyStruct(BigDecimal ratio, BillSupplyStrategy strategy) {
        this.ratio = ratio;
        this.strategy = strategy;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public BillSupplyStrategy getStrategy() {
        return strategy;
    }
}
