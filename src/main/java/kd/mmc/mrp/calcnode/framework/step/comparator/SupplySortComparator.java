/*
 * Orders supply row indexes by looking up each value in the context's supply grid on every
 * comparison. Rows with a higher __PRIORITY_LEVEL__ come first, with a missing level counted as
 * -1, then rows with an earlier DATE, then rows with a smaller QTY.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.utils.MRPUtil;

public class SupplySortComparator implements Comparator<Integer> {
    
    private IMRPEnvProvider ctx;
    
    public SupplySortComparator(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public int compare(Integer o1, Integer o2) {
        Integer p1 = (Integer) this.ctx.supplyDatas().getValue(
                SupplyField.__PRIORITY_LEVEL__.getName(),o1);
        Integer p2 = (Integer) this.ctx.supplyDatas().getValue(SupplyField.__PRIORITY_LEVEL__.getName(), o2);
        if (p1 == null) {
            p1 = -1;
        }
        if (p2 == null) {
            p2 = -1;
        }
        int priority = p1.compareTo(p2);
        if (priority != 0) {
            // Negating the result puts the higher level first; for example, levels 3 and 1 give
            // -1, so the row with level 3 sorts ahead.
            return -priority;
        }
        Long date1 = (Long) this.ctx.supplyDatas().getValue(SupplyField.DATE.getName(), o1);
        Long date2 = (Long) this.ctx.supplyDatas().getValue(SupplyField.DATE.getName(), o2);
        priority = date1.compareTo(date2);
        if(priority != 0){
            return priority;
        }
        // A missing quantity counts as zero, so with equal priority and date a row of 30 sorts
        // before one of 50, and a null quantity sorts before both.
        BigDecimal qty1 = MRPUtil.convert(
                this.ctx.supplyDatas().getValue(SupplyField.QTY.getName(),o1.intValue()),BigDecimal.ZERO);
        BigDecimal qty2 = MRPUtil.convert(
                this.ctx.supplyDatas().getValue(SupplyField.QTY.getName(),o2.intValue()),BigDecimal.ZERO);
        priority = qty1.compareTo(qty2);
        return priority;

    }
}
