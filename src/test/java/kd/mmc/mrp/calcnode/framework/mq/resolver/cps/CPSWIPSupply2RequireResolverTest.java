/*
 * Checks that the resolver, run inside a data-balance event for one material, turns a
 * manufacturing-order supply into a requirement marked as on work. Supplies of model 23 are
 * fetched first. The balance event then names the resolver class and the material, and the test
 * restores that material's cached group into the context to inspect the resulting requirement. The
 * settings map requirement columns to supply columns, and PRODUCTIONORGUNIT is filled from
 * SUPPLYORGUNIT.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class CPSWIPSupply2RequireResolverTest {

    @Test
    public void manufacturingOrderSupplyBecomesOnWorkRequirement() {
        MRPTestRun run = new MRPTestRun("{\"plan\":{\"wipSupply2Require\":{\"MATERIAL\":\"MATERIAL\",\"QTY\":\"QTY\",\"DATE\":\"DATE\","
                + "\"PRODUCTIONORGUNIT\":\"SUPPLYORGUNIT\",\"BILLID\":\"BILLID\",\"BILLNUMBER\":\"BILLNUMBER\",\"BILLENTRYID\":\"BILLENTRYID\"}}}");
        // Model 23 reads table pom_mftorder, and each pair maps a run column to a table field;
        // BILL_ENTITY is what separates manufacturing orders from other bills.
        MRPTestRun.config(23, "pom_mftorder", "MATERIAL", "material", "QTY", "qty", "DATE", "date", "SUPPLYORGUNIT", "org",
                "BILLID", "billid", "BILLNUMBER", "billno", "BILLENTRYID", "entryid", "BILL_ENTITY", "entity");
        MRPTestRun.row("pom_mftorder", "material", 1001L, "qty", 50, "date", 1768867200000L, "org", 100L, "billid", 900L,
                "billno", "MO-1", "entryid", 9001L, "entity", "pom_mftorder");
        // Neither a finished order (no quantity left) nor a supply of another bill becomes a requirement.
        MRPTestRun.row("pom_mftorder", "material", 1001L, "qty", 0, "billid", 901L, "entryid", 9011L, "entity", "pom_mftorder");
        // This row has quantity 40, but its entity is pm_purorderbill, so it is the entity, not
        // the quantity, that keeps it out.
        MRPTestRun.row("pom_mftorder", "material", 1001L, "qty", 40, "billid", 800L, "entryid", 8001L, "entity", "pm_purorderbill");
        // The fetch must come first so the supply rows are cached before the balance reads them.
        run.fetch(new MRPDataFetchEvent4Supply(run.runId), "23");
        MRPEvent evt = new MRPDataBalanceEvent(run.runId);
        // The balance event picks the resolver by class name and restricts it to material 1001.
        evt.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, "1001");
        assertTrue(run.send(evt).getBooleanValue("success"));

        // The balance restores the group's rows into its context.
        KDCloudCPSEnv ctx = run.ctx();
        // Each cached entry key splits into the three keys that restoreTableDatas takes, and each
        // value is a JSON array of rows.
        for (Map.Entry<String, String> entry : run.group("require-1001").entrySet()) {
            String[] key = MRPRuntimeConsts.splitDataKey(entry.getKey());
            ctx.restoreTableDatas(key[0], key[1], key[2], JSON.parseArray(entry.getValue(), Object[].class), true);
        }
        RequirementDataTable requires = ctx.requireDatas();
        // Of the three supply rows, only the 50-unit order becomes a requirement.
        assertEquals(1, requires.size());
        RowData require = requires.fetchRow(0);
        assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) require.get("QTY")));
        List<Object> values = new ArrayList<>();
        for (String col : new String[] { "__ISONWORK__", "BILL_ENTITY", "MATERIAL", "PRODUCTIONORGUNIT", "DATE", "BILLNUMBER", "BILLENTRYID", "__MODEL_ID__" }) {
            values.add(require.get(col));
        }
        // __MODEL_ID__ is 23, the supply model the row came from, and org 100 is copied from the
        // order's SUPPLYORGUNIT.
        assertEquals(Arrays.asList(true, "pom_mftorder", 1001L, 100L, 1768867200000L, "MO-1", 9001L, 23L), values);
    }
}
