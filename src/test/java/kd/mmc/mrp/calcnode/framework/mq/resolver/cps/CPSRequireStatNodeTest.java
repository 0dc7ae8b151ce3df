package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractDataTable;

public class CPSRequireStatNodeTest {

    @Test
    public void kittingIsLimitedByScarcestComponentAndRolledBack() {
        String runId = UUID.randomUUID().toString();
        MRPCacheManager.getInst().putData(runId, KDCloudCPSEnv.KEY_SETTINGS, "{\"cpsType\":\"B\",\"planDate\":\"2026-01-05\"}");
        KDCloudCPSEnv ctx = new KDCloudCPSEnv(runId);
        // 10 bikes, each of 2 wheels (12 in stock) and 1 frame (8 in stock).
        add(ctx.requireDatas(), "MATERIAL", 1001L, "QTY", new BigDecimal(10), "DATE", 1768867200000L,
                "PRODUCTIONORGUNIT", 100L, "SUPPLYORGUNIT", 100L);
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2001L, "CHILDNUMERATOR", new BigDecimal(2), "CHILDDENOMINATOR", BigDecimal.ONE);
        add(ctx.bomDatas(), "BOMID", 700L, "MATERIAL", 1001L, "CHILDMATERIAL", 2002L, "CHILDNUMERATOR", BigDecimal.ONE, "CHILDDENOMINATOR", BigDecimal.ONE);
        add(ctx.supplyDatas(), "MATERIAL", 2001L, "QTY", new BigDecimal(12), "ISSTORAGEDATA", true, "BILLENTRYID", 6001L);
        add(ctx.supplyDatas(), "MATERIAL", 2002L, "QTY", new BigDecimal(8), "ISSTORAGEDATA", true, "BILLENTRYID", 6002L);

        Map<Integer, CPSSupplyStatNode> used = new HashMap<>();
        CPSRequireStatNode node = new CPSRequireStatNode("top", 0, ctx.requireDatas().fetchRow(0), 0, -1, 0, 0);
        node.initialize(new HashMap<>(), new HashMap<>(), new HashMap<>(), used, new HashMap<>(), new HashMap<>(), new StringBuilder());
        assertEquals(0, new BigDecimal(6).compareTo(node.calcUsageStats(ctx, new BigDecimal(10), BigDecimal.ZERO, null)));
        assertEquals("[12, 6]", consumed(used));
        node.doRollback();
        assertEquals("[0, 0]", consumed(used));

        // Kitted again for 6 and committed: a later rollback keeps it.
        assertEquals(0, new BigDecimal(6).compareTo(node.calcUsageStats(ctx, new BigDecimal(6), BigDecimal.ZERO, null)));
        node.finish(ctx, new BigDecimal(6));
        node.doRollback();
        assertEquals("[12, 6]", consumed(used));
    }

    private static String consumed(Map<Integer, CPSSupplyStatNode> used) {
        return "[" + used.get(0).getConsumeQty4BOM() + ", " + used.get(1).getConsumeQty4BOM() + "]";
    }

    private static void add(AbstractDataTable<?> tbl, Object... values) {
        RowData row = new RowData(tbl.getSrcDatas(), -1, tbl.getColIdx(), new Object[tbl.getColIdx().size()]);
        for (int i = 0; i < values.length; i += 2) {
            row.update((String) values[i], values[i + 1]);
        }
        tbl.fill(row);
    }
}
