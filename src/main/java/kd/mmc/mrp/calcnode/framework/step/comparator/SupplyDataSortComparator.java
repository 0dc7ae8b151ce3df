/*
 * Orders supply rows by __PRIORITY_LEVEL__ from highest to lowest, counting a missing level as -1,
 * and breaks ties by DATE so the earlier supply comes first.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

public class SupplyDataSortComparator implements Comparator<RowData> {
    @Override
    public int compare(RowData o1, RowData o2) {
        Integer p1 = o1.getInteger(SupplyField.__PRIORITY_LEVEL__.getName());
        Integer p2 = o2.getInteger(SupplyField.__PRIORITY_LEVEL__.getName());
        if (p1 == null) {
            p1 = -1;
        }
        if (p2 == null) {
            p2 = -1;
        }
        int priority = p1.compareTo(p2);
        if (priority != 0) {
            return -priority;
        }
        // When priorities tie, both rows need a non-null DATE, because compareTo is called on it
        // directly.
        Long date1 = o1.getLong(SupplyField.DATE.getName());
        Long date2 = o2.getLong(SupplyField.DATE.getName());

        return date1.compareTo(date2);

    }
}
