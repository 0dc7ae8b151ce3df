/*
 * Pins the sort order of five comparators over requirement and supply rows built in one context.
 * Requirements 0 to 3 and supplies 0 to 4 are added with chosen priority, material attribute, date
 * and quantity. They are then sorted, and the resulting row indices are compared; idxs maps sorted
 * rows back to their indices.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.add;
import static kd.mmc.mrp.calcnode.framework.step.MRPStepsTest.DAY;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.MaterialAttrCmp;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.MaterialAttrCmp2;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplyDataSortComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class ComparatorsTest {

    private static List<Integer> idxs(List<? extends RowData> rows) {
        List<Integer> ret = new ArrayList<>();
        for (RowData row : rows) {
            ret.add(row.getRowIdx());
        }
        return ret;
    }

    @Test
    public void comparatorsOrderRowsAsDocumented() {
        KDCloudCPSEnv ctx = new MRPTestRun("{}").ctx();
        RequirementDataTable r = ctx.requireDatas();
        add(r, "__PRIORITY_LEVEL__", 3, "MATERIALATTR", 10030);
        add(r, "MATERIALATTR", 10040);
        add(r, "__PRIORITY_LEVEL__", 7);
        add(r, "__PRIORITY_LEVEL__", 1, "MATERIALATTR", 10040);
        // requirements: higher priority first, none last; then purchased parts first, stable
        List<Integer> all = Arrays.asList(0, 1, 2, 3);
        List<RequireRowData> rows = r.fetchRow(all);
        rows.sort(new RequirePriorityComparator());
        // Worked: priorities 7, 3 and 1 come in that order, and row 1, which has no priority,
        // comes last.
        assertEquals(Arrays.asList(2, 0, 3, 1), idxs(rows));
        rows.sort(new MaterialAttrCmp2());
        // The two 10040 rows keep their earlier order (3 then 1), row 2 with no attribute follows,
        // and row 0 with 10030 comes last.
        assertEquals(Arrays.asList(3, 1, 2, 0), idxs(rows));
        List<Integer> byAttr = new ArrayList<>(all);
        byAttr.sort(new MaterialAttrCmp(r));
        // MaterialAttrCmp sorts indices by looking them up in the table: both 10040 rows come
        // first, then 10030, then the row without an attribute.
        assertEquals(Arrays.asList(1, 3, 0, 2), byAttr);

        SupplymentDataTable s = ctx.supplyDatas();
        add(s, "__PRIORITY_LEVEL__", 1, "DATE", 2 * DAY, "QTY", new BigDecimal(5));
        add(s, "__PRIORITY_LEVEL__", 1, "DATE", DAY, "QTY", new BigDecimal(9));
        add(s, "DATE", 0L, "QTY", new BigDecimal(1));
        add(s, "__PRIORITY_LEVEL__", 1, "DATE", DAY, "QTY", new BigDecimal(4));
        add(s, "__PRIORITY_LEVEL__", 5, "DATE", 3 * DAY);
        // supplies: higher priority first, none last; then earlier date; then (by index) smaller qty
        List<Integer> supplys = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4));
        supplys.sort(new SupplySortComparator(ctx));
        // Worked: row 4 with priority 5 comes first; among the priority-1 rows, DAY comes before 2
        // * DAY, and rows 3 and 1 on the same day go by quantity, 4 before 9; row 2 without a
        // priority comes last.
        assertEquals(Arrays.asList(4, 3, 1, 0, 2), supplys);
        List<RowData> supplyRows = s.fetchRow(Arrays.asList(0, 1, 2, 3, 4));
        supplyRows.sort(new SupplyDataSortComparator());
        // This comparator gives the same order except on the same-day tie, where row 1 (9) comes
        // before row 3 (4).
        assertEquals(Arrays.asList(4, 1, 3, 0, 2), idxs(supplyRows));
    }
}
