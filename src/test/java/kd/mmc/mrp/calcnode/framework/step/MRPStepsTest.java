/*
 * Runs four calculation steps directly on contexts with hand-built tables: safety stock
 * resolution, priority calculation, yield adjustment of supplies, and the split of requirements
 * over supply orgs. Each test builds a context from JSON settings, adds or restores rows, executes
 * one step and checks values by row index, so the order in which rows are added matters. qty
 * compares BigDecimals by plain text without trailing zeros.
 */
package kd.mmc.mrp.calcnode.framework.step;

import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class MRPStepsTest {

    /**
     * Milliseconds in one day, used here and in ComparatorsTest to offset DATE values.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Stripping trailing zeros makes 84.00 and 84 compare equal; a null or non-BigDecimal value
     * fails the cast.
     */
    private static void qty(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void safetyStockPullsItsOwnMaterialForward() {
        KDCloudCPSEnv ctx = new MRPTestRun("{\"planDate\":\"2026-01-05\",\"planOutLook\":30}").ctx();
        long p = ctx.getPlanDate().getTime();
        RequirementDataTable t = ctx.requireDatas();
        // Row 0 is a safety stock of 50 for material 1001, valid for ten days from the plan date
        // p.
        add(t, "MATERIAL", 1001L, "ISSTOCK", true, "SAFEINVTYPE", "B", "QTY", new BigDecimal(50), "DATE", p, "INVALIDDATE", p + 10 * DAY);
        add(t, "MATERIAL", 1001L, "QTY", new BigDecimal(30), "DATE", p + 3 * DAY);
        add(t, "MATERIAL", 1002L, "QTY", new BigDecimal(9), "DATE", p + 7 * DAY);
        // on the same date, 20 more fill the 50; the last 10 are not needed
        add(t, "MATERIAL", 1001L, "QTY", new BigDecimal(20), "DATE", p + 3 * DAY);
        // Worked: 30 + 20 on the same date reach the safety stock of 50, so this row of 10 is the
        // excess.
        add(t, "MATERIAL", 1001L, "QTY", new BigDecimal(10), "DATE", p + 3 * DAY);
        new MRPMSafeInvResolveStep(ctx).execute();

        // the pulled rows move to the period start with exception 94; another material's row and
        // the row not needed stay whole
        assertEquals(5, t.size());
        // Rows 1 and 3 move to the plan date p, rows 2 and 4 keep their dates, and no row is split
        // or added.
        assertEquals(Arrays.asList(p, p, p + 7 * DAY, p, p + 3 * DAY),
                Arrays.asList(t.getValue("DATE", 0), t.getValue("DATE", 1), t.getValue("DATE", 2), t.getValue("DATE", 3), t.getValue("DATE", 4)));
        assertEquals("94", t.getValue("EXCEPTIONNUMBER", 1));
        // The other material's row gets no exception number.
        assertNull(t.getValue("EXCEPTIONNUMBER", 2));
        qty("10", t.getValue("QTY", 4));
    }

    @Test
    public void priorityIsSumOfSettingsAndLockedRowKeepsIt() {
        // The priority relations for plan org 100 give 5 to sales-order rows and 2 to rows of org
        // 100.
        KDCloudCPSEnv ctx = new MRPTestRun("{\"planOrgId\":100,\"priorityRelations\":{\"100pentryentity\":["
                + "[{\"column\":\"BILL_ENTITY\",\"value\":\"sm_salorder\",\"priority\":5}],"
                + "[{\"column\":\"PRODUCTIONORGUNIT\",\"value\":100,\"priority\":2}]]}}").ctx();
        // rows as the balance restores them from the cached fetch
        MRPCacheManager.getInst().putData(ctx.getMRPContextId(), MRPRuntimeConsts.getMetaKey("e1", "11"),
                "[\"BILL_ENTITY\",\"PRODUCTIONORGUNIT\",\"ISSTOCK\",\"__PRIORITY_LEVEL__\"]");
        // Row 0 arrives with priority 9 and is locked before the remaining rows are restored.
        ctx.restoreTableDatas("e1", "11", "1001", JSON.parseArray("[[\"sm_salorder\",100,false,9]]", Object[].class), true);
        ctx.requireDatas().lockAll();
        ctx.restoreTableDatas("e1", "11", "1001", JSON.parseArray("[[\"sm_salorder\",100,false,null],"
                + "[\"sm_salorder\",100,true,null],[\"pm_other\",100,false,null],[\"pm_other\",200,false,null]]", Object[].class), true);
        // Worked: row 1 is a sales order of org 100, so 5 + 2 = 7; row 3 matches only the org, so
        // 2; row 4 matches neither, so 0; stock row 2 gets 0; locked row 0 keeps 9.
        new MRPMReuqirePriorityLevelCalcStep(ctx).execute();

        RequirementDataTable t = ctx.requireDatas();
        assertEquals(Arrays.asList(9, 7, 0, 2, 0), Arrays.asList(t.getValue("__PRIORITY_LEVEL__", 0), t.getValue("__PRIORITY_LEVEL__", 1),
                t.getValue("__PRIORITY_LEVEL__", 2), t.getValue("__PRIORITY_LEVEL__", 3), t.getValue("__PRIORITY_LEVEL__", 4)));
        // The column is keyed by value: entry 0 lists rows 2 and 4, the two rows whose priority is
        // 0.
        assertEquals(Arrays.asList(2, 4), t.getCol("__PRIORITY_LEVEL__").get(0));
    }

    @Test
    public void yieldBelowOneLowersSupplyAndOriginalQtyIsKept() {
        // A unitPrecision of 0 for unit 7 makes quantities in that base unit whole numbers.
        KDCloudCPSEnv ctx = new MRPTestRun("{\"yield\":true,\"unitPrecision\":{\"7\":0}}").ctx();
        SupplymentDataTable s = ctx.supplyDatas();
        add(s, "QTY", new BigDecimal(99), "YIELD", new BigDecimal("0.85"), "BASEUNIT", 7L);
        add(s, "QTY", new BigDecimal(10), "YIELD", new BigDecimal("0.95"));
        add(s, "QTY", new BigDecimal(40), "YIELD", new BigDecimal("0.5"), "ISSTORAGEDATA", true);
        add(s, "QTY", new BigDecimal(20), "YIELD", BigDecimal.ONE);
        // Worked: 99 × 0.85 = 84.15, which unit 7's precision makes 84; 10 × 0.95 = 9.5 with no
        // unit set; the storage row of 40 and the row with a yield of 1 keep their quantities, and
        // ORIGINQTY keeps every input.
        new MRPYieldCal(ctx, 0).execute();

        String[] expected = { "84", "9.5", "40", "20" };
        String[] origin = { "99", "10", "40", "20" };
        for (int i = 0; i < 4; i++) {
            qty(expected[i], s.getValue("QTY", i));
            qty(origin[i], s.getValue("ORIGINQTY", i));
        }
    }

    @Test
    public void requirementIsSplitOverSupplyOrgsByRatio() {
        // Network 5 sends a ratio of 0.4 to org 300 directly and 0.6 to org 200 by transfer.
        KDCloudCPSEnv ctx = new MRPTestRun("{\"supplyNetworks\":{\"5\":{\"300\":{\"ratio\":0.4,\"strategy\":\"DIRECT\"},\"200\":{\"ratio\":0.6,\"strategy\":\"TRANSFER\"}}}}").ctx();
        RequirementDataTable t = ctx.requireDatas();
        add(t, "MATERIAL", 1001L, "MATERIALATTR", 10060, "PRODUCTIONORGUNIT", 100L, "SUPPLY_NETWORK", 5L, "QTY", new BigDecimal(10));
        // the split runs on the rows added after a balanced (locked) pass
        t.lockAll();
        // Row 1 of 100 is the row that gets split, while locked row 0 is left without a supply
        // org.
        add(t, "MATERIAL", 1001L, "MATERIALATTR", 10060, "PRODUCTIONORGUNIT", 100L, "SUPPLY_NETWORK", 5L, "QTY", new BigDecimal(100));
        // Row 2 has material attribute 10040 and no network.
        add(t, "MATERIAL", 1001L, "MATERIALATTR", 10040, "PRODUCTIONORGUNIT", 100L, "QTY", new BigDecimal(8));
        new MRPCalQty4SupplyOrg(ctx).execute();

        // The split adds one row: 100 × 0.4 = 40 stays in row 1, and 100 × 0.6 = 60 goes to the
        // new row 3.
        assertEquals(4, t.size());
        assertNull(t.getValue("SUPPLYORGUNIT", 0));
        // the first org of the network (as listed) keeps the row and gives its strategy
        assertEquals(300L, t.getValue("SUPPLYORGUNIT", 1));
        qty("40", t.getValue("QTY", 1));
        // The DIRECT strategy of org 300 is written to the row as "A".
        assertEquals("A", t.getValue("SUPPLY_STRATEGY", 1));
        assertEquals(200L, t.getValue("SUPPLYORGUNIT", 3));
        qty("60", t.getValue("QTY", 3));
        // a purchased part without a supply org is supplied by its requirement org
        assertEquals(100L, t.getValue("SUPPLYORGUNIT", 2));
    }
}
