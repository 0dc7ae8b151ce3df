package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

public class ReserveData {
    public BigDecimal getReserveQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getWeakReserveQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getOrigWeakReserveQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal getAllQty() {
        throw new UnsupportedOperationException("not yet");
    }
    public BigDecimal subReserveQty(BigDecimal qty) {
        throw new UnsupportedOperationException("not yet");
    }
    public void addReserveQty(BigDecimal qty, boolean isWeak) {
        throw new UnsupportedOperationException("not yet");
    }
    public void calculateSupplySurplusQty() {
        throw new UnsupportedOperationException("not yet");
    }
}
