package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/**
 * A reserved quantity (of one requirement on one supply, or of all requirements on one supply):
 * the strong part, the weak part, and the weak part as originally recorded.
 */
public class ReserveData {

    private BigDecimal reserveQty = BigDecimal.ZERO;

    private BigDecimal weakReserveQty = BigDecimal.ZERO;

    private BigDecimal origWeakReserveQty = BigDecimal.ZERO;

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }

    public BigDecimal getOrigWeakReserveQty() {
        return origWeakReserveQty;
    }

    public BigDecimal getAllQty() {
        return reserveQty.add(weakReserveQty);
    }

    /**
     * Takes qty out of the reserve, the strong part first, and returns the reserve left: negative
     * when qty is more than the reserve (e.g. reserve 30, qty 50 gives -20, the part not covered).
     */
    public BigDecimal subReserveQty(BigDecimal qty) {
        // Worked out before taking anything, because the parts themselves never drop below zero
        // here and could not show a shortfall.
        BigDecimal left = getAllQty().subtract(qty);
        // Each part gives at most its own size and never a negative amount. Example: strong 30,
        // weak 10, qty 35 leaves strong 0, weak 5 and returns 5.
        BigDecimal strong = reserveQty.min(qty).max(BigDecimal.ZERO);
        reserveQty = reserveQty.subtract(strong);
        BigDecimal weak = weakReserveQty.min(qty.subtract(strong)).max(BigDecimal.ZERO);
        weakReserveQty = weakReserveQty.subtract(weak);
        return left;
    }

    /**
     * Adds qty to the strong or the weak part; a negative qty takes away. A positive weak qty is a
     * new reservation and raises the original weak quantity as well.
     */
    public void addReserveQty(BigDecimal qty, boolean isWeak) {
        if (!isWeak) {
            reserveQty = reserveQty.add(qty);
            return;
        }
        weakReserveQty = weakReserveQty.add(qty);
        // A release (negative qty) lowers only the current weak part, so the original weak
        // quantity is the sum of all weak bookings.
        if (qty.signum() > 0) {
            origWeakReserveQty = origWeakReserveQty.add(qty);
        }
    }

    /**
     * Leaves only what still holds the supply: parts taken below zero count as zero.
     */
    public void calculateSupplySurplusQty() {
        // addReserveQty with a negative qty can leave a part below zero; this clamps both parts.
        reserveQty = reserveQty.max(BigDecimal.ZERO);
        weakReserveQty = weakReserveQty.max(BigDecimal.ZERO);
    }
}
