/*
 * Exercises kitting statistics for a requirement node: how many finished units its BOM components'
 * supplies allow, how much of each supply gets consumed, and how rollback and finish interact.
 * Each test builds a context with cpsType B, fills the requirement, BOM and supply tables, then
 * asks the node from topNode to compute usage for a quantity. The map given to initialize collects
 * supply statistics nodes by index, and the assertions read index 0 as the first supply row added
 * and 1 as the second.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

public class CPSRequireStatNodeTest {

    @Test
    public void kittingIsLimitedByScarcestComponentAndRolledBack() {
        // Row 0 is the bike requirement in this test, which is the row topNode builds its node
        // from.
        KDCloudCPSEnv ctx = new MRPTestRun("{\"cpsType\":\"B\",\"planDate\":\"2026-01-05\"}").ctx();
        // 10 bikes, each of 2 wheels (12 in stock) and 1 frame (8 in stock).
        add(ctx.requireDatas(), "MATERIAL", 1001L, "QTY", new BigDecimal(10), "DATE", 1768867200000L,
                "PRODUCTIONORGUNIT", 100L, "SUPPLYORGUNIT", 100L);
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2001L, "CHILDNUMERATOR", new BigDecimal(2));
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2002L, "CHILDNUMERATOR", BigDecimal.ONE);
        add(ctx.supplyDatas(), "MATERIAL", 2001L, "QTY", new BigDecimal(12), "ISSTORAGEDATA", true, "BILLENTRYID", 6001L);
        add(ctx.supplyDatas(), "MATERIAL", 2002L, "QTY", new BigDecimal(8), "ISSTORAGEDATA", true, "BILLENTRYID", 6002L);

        Map<Integer, CPSSupplyStatNode> used = new HashMap<>();
        CPSRequireStatNode node = topNode(ctx, used);
        // Worked: the wheels allow 12 / 2 = 6 kits and the frames 8 / 1 = 8, so the scarcest
        // component caps the result at 6 of the 10 requested; compareTo ignores the BigDecimal
        // scale.
        assertEquals(0, new BigDecimal(6).compareTo(node.calcUsageStats(ctx, new BigDecimal(10), BigDecimal.ZERO, null)));
        // Consumption follows the capped kit count: 6 × 2 = 12 wheels and 6 × 1 = 6 frames, not
        // the 8 frames in stock.
        assertEquals("[12, 6]", consumed(used));
        // Without a finish, rollback returns both supplies to zero consumption.
        node.doRollback();
        assertEquals("[0, 0]", consumed(used));

        // Kitted again for 6 and committed: a later rollback keeps it.
        assertEquals(0, new BigDecimal(6).compareTo(node.calcUsageStats(ctx, new BigDecimal(6), BigDecimal.ZERO, null)));
        // finish commits the 6 kitted units, so the rollback right after it leaves the consumption
        // of 12 and 6 in place.
        node.finish(ctx, new BigDecimal(6));
        node.doRollback();
        assertEquals("[12, 6]", consumed(used));
    }

    @Test
    public void yieldAndDeeperLevelsReachTheResult() {
        // The yield flag in the settings makes the requirement's YIELD column count.
        KDCloudCPSEnv ctx = new MRPTestRun("{\"cpsType\":\"B\",\"planDate\":\"2026-01-05\",\"yield\":true}").ctx();
        // 10 bikes at a yield of 0.5, each of 1 frame (none in stock), made of 1 tube that a
        // purchase order brings on 2026-01-30.
        add(ctx.requireDatas(), "MATERIAL", 1001L, "QTY", new BigDecimal(10), "DATE", 1768867200000L,
                "PRODUCTIONORGUNIT", 100L, "SUPPLYORGUNIT", 100L, "YIELD", new BigDecimal("0.5"));
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2002L, "CHILDNUMERATOR", BigDecimal.ONE);
        add(ctx.bomDatas(), "BOMID", 701L, "MATERIAL", 2002L, "CHILDMATERIAL", 3001L, "CHILDNUMERATOR", BigDecimal.ONE);
        // Only this purchase order of 100 tubes supplies anything; the frame level has no stock.
        add(ctx.supplyDatas(), "MATERIAL", 3001L, "QTY", new BigDecimal(100), "DATE", 1769731200000L, "BILLENTRYID", 6003L);

        CPSRequireStatNode node = topNode(ctx, new HashMap<>());
        // Worked: 10 units at a yield of 0.5 need 10 / 0.5 = 20, and the tube order one level
        // below the frame covers those 20.
        assertEquals(0, new BigDecimal(20).compareTo(node.calcUsageStats(ctx, new BigDecimal(10), BigDecimal.ZERO, null)));
        // the tube on its way and its date reach the top
        assertTrue(node.isWayFullSet());
        // The date reported at the top equals the DATE of the tube supply row.
        assertEquals(1769731200000L, node.getCPSDate().longValue());
        // Rollback frees the tube supply, so the second computation below again has all 100 tubes
        // available.
        node.doRollback();
        // the BOM is cached now, and the yield still counts
        assertEquals(0, new BigDecimal(20).compareTo(node.calcUsageStats(ctx, new BigDecimal(10), BigDecimal.ZERO, null)));
    }

    @Test
    public void secondWorkInProcessOrderOfAComponentCountsItsOwnProgress() {
        KDCloudCPSEnv ctx = new MRPTestRun("{\"cpsType\":\"B\",\"planDate\":\"2026-01-05\"}").ctx();
        // 10 bikes of 1 frame each; two manufacturing orders of frames (4 and 6) have received all
        // their tubes.
        add(ctx.requireDatas(), "MATERIAL", 1001L, "QTY", new BigDecimal(10), "DATE", 1768867200000L,
                "PRODUCTIONORGUNIT", 100L, "SUPPLYORGUNIT", 100L);
        // Two zero-quantity tube requirements carry each order's received quantity in RECQTY;
        // their SUPPLYBILLID values 6001 and 6002 match the BILLENTRYID of the frame supplies
        // below.
        add(ctx.requireDatas(), "MATERIAL", 3001L, "QTY", BigDecimal.ZERO, "RECQTY", new BigDecimal(4), "SUPPLYBILLID", 6001L);
        add(ctx.requireDatas(), "MATERIAL", 3001L, "QTY", BigDecimal.ZERO, "RECQTY", new BigDecimal(6), "SUPPLYBILLID", 6002L);
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2002L, "CHILDNUMERATOR", BigDecimal.ONE);
        // ISONWORK marks both frame supplies as work-in-process orders.
        add(ctx.supplyDatas(), "MATERIAL", 2002L, "QTY", new BigDecimal(4), "ISONWORK", true, "BILLENTRYID", 6001L);
        add(ctx.supplyDatas(), "MATERIAL", 2002L, "QTY", new BigDecimal(6), "ISONWORK", true, "BILLENTRYID", 6002L);

        Map<Integer, CPSSupplyStatNode> used = new HashMap<>();
        CPSRequireStatNode node = topNode(ctx, used);
        // Worked: the 4 + 6 frames in process cover all 10 requirements.
        assertEquals(0, BigDecimal.TEN.compareTo(node.calcUsageStats(ctx, BigDecimal.TEN, BigDecimal.ZERO, null)));
        // Dependent consumption is 4 for the first order and 6 for the second, each matching its
        // own RECQTY rather than a shared total.
        assertEquals("[4, 6]", "[" + used.get(0).getConsumeQty4Dep() + ", " + used.get(1).getConsumeQty4Dep() + "]");
    }

    /**
     * The node of the table's first requirement, with no supply of its own, keeping its supplies'
     * statistics in used.
     */
    private static CPSRequireStatNode topNode(KDCloudCPSEnv ctx, Map<Integer, CPSSupplyStatNode> used) {
        // Row 0 of the requirement table is the bike requirement in every test, because each test
        // adds it first.
        CPSRequireStatNode node = new CPSRequireStatNode("top", 0, ctx.requireDatas().fetchRow(0), 0, -1, 0, 0);
        // The caller keeps only the fourth map; the other maps and the StringBuilder are fresh for
        // each node and then dropped.
        node.initialize(new HashMap<>(), new HashMap<>(), new HashMap<>(), used, new HashMap<>(), new HashMap<>(), new StringBuilder());
        return node;
    }

    /**
     * Renders the BOM consumption of supply nodes 0 and 1 as "[a, b]" so both can be checked in
     * one string; both entries must exist, or get(...) returns null and the call throws.
     */
    private static String consumed(Map<Integer, CPSSupplyStatNode> used) {
        return "[" + used.get(0).getConsumeQty4BOM() + ", " + used.get(1).getConsumeQty4BOM() + "]";
    }
}
