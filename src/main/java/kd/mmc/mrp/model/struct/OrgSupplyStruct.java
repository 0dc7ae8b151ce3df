package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

public class OrgSupplyStruct {
    public BigDecimal getRatio() {
        throw new UnsupportedOperationException("not yet");
    }
    public BillSupplyStrategy getStrategy() {
        throw new UnsupportedOperationException("not yet");
    }
}
