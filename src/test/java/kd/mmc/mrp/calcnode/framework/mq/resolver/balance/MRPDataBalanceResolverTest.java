/*
 * Runs example run files through LocalMRPRunner and compares the saved planned orders ("material
 * date qty") and the saved details (requirement entry pegged to a supply) with fixed sorted lists.
 * Each test starts from a parsed run file and changes settings or entity rows in the JSON before
 * the run. Together they cover locked supply, exception requirements, inventory levels, the
 * surplus adjust balance type and transfer between orgs.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.details;
import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.orders;
import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.runFile;
import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.saved;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;

public class MRPDataBalanceResolverTest {

    @Test
    public void requirementsTakeStockThenBecomePlannedOrdersAndDependentRequirements() throws Exception {
        LocalMRPRunner runner = LocalMRPRunner.run(runFile("examples/run.json"));
        assertEquals(Arrays.asList("1001 2026-01-20 10", "1001 2026-02-10 50", "2001 2026-02-10 95"), orders(runner));
        // Entry 5001 of 1001 takes 20 from INV-1001 and plans 10; entry 5002 plans all 50.
        // Component 2001 takes 20 and 5 of its stock and plans 95, and PO-0001 of 3001 pegs no
        // requirement and is suggested for cancel.
        assertEquals(Arrays.asList("1001 5001 > INV-1001 20 none", "1001 5001 > PLAN 10 none", "1001 5002 > PLAN 50 none",
                "2001 5001 > INV-2001 20 none", "2001 5002 > INV-2001 5 none", "2001 5002 > PLAN 95 none",
                "3001 null > PO-0001 40 cancel"), details(runner));
    }

    @Test
    public void safetyStockPullsLaterRequirementsForward() throws Exception {
        LocalMRPRunner runner = LocalMRPRunner.run(runFile("examples/safety-stock.json"));
        assertEquals(Arrays.asList("1001 2026-01-05 10", "1001 2026-01-05 30", "1001 2026-01-05 40", "1001 2026-01-20 30",
                "1001 2026-02-10 10"), orders(runner));
    }

    @Test
    public void lockedSupplyAndExceptionRequirementAreNotMatched() throws Exception {
        JSONObject run = runFile("examples/run.json");
        JSONObject entities = run.getJSONObject("entities");
        // The first data config reads an exception number from field exp, and the second reads its
        // occupied flag from locked; the rows set below fill those fields.
        entities.getJSONArray("mrp_resource_dataconfig").getJSONObject(0).getJSONObject("fieldmapping").put("EXCEPTIONNUMBER", "exp");
        entities.getJSONArray("mrp_resource_dataconfig").getJSONObject(1).getJSONObject("fieldmapping").put("__IS_OCCUPIED__", "locked");
        entities.getJSONArray("im_inv_realbalance").getJSONObject(0).put("locked", true);
        entities.getJSONArray("sm_salorder").getJSONObject(1).put("exp", "10");
        LocalMRPRunner runner = LocalMRPRunner.run(run);
        // With the first stock row locked and the second sales order marked, 1001 plans 20 + 10 =
        // 30 for entry 5001 and leaves 5002 unpegged. The component takes 25 of its stock for 5001
        // and plans the other 35.
        assertEquals(Arrays.asList("1001 2026-01-20 30", "2001 2026-01-20 35"), orders(runner));
        assertEquals(Arrays.asList("1001 5001 > PLAN 30 none", "1001 5002 > null null null", "2001 5001 > INV-2001 25 none",
                "2001 5001 > PLAN 35 none", "3001 null > PO-0001 40 cancel"), details(runner));
    }

    @Test
    public void inventoryLevelAddsARequirementUpToTheMaximum() throws Exception {
        JSONObject run = runFile("examples/run.json");
        JSONObject settings = run.getJSONObject("settings");
        // Both the cfg switch and the plan flag are set, and only material 2001 is given an org
        // and levels.
        settings.put("cfg", JSON.parseObject("{\"INV_LEVEL_CALC\": true}"));
        settings.put("plan", JSON.parseObject("{\"isMaxMinInventory\": true}"));
        settings.put("invMaterialOrgs", JSON.parseObject("{\"2001\": [100]}"));
        settings.put("invLevels", JSON.parseObject("{\"2001\": {\"min\": 30, \"max\": 100}}"));
        // 25 of the component in stock is below its minimum of 30: a requirement of 100 - 25 on the plan date.
        assertEquals(Arrays.asList("1001 2026-01-20 10", "1001 2026-02-10 50", "2001 2026-01-05 75", "2001 2026-02-10 95"),
                orders(LocalMRPRunner.run(run)));
    }

    @Test
    public void surplusAdjustTakesEachRequirementOnce() throws Exception {
        // The same check runs with the default balance and with the newer one.
        for (boolean balanceNew : new boolean[] { false, true }) {
            JSONObject run = runFile("examples/run.json");
            run.getJSONObject("settings").put("balanceNew", balanceNew);
            // Under the surplus adjust balance type the orders match the default run, so no
            // requirement is planned twice.
            run.getJSONObject("settings").put("cfg", JSON.parseObject("{\"MRP_BALANCE_TYPE\": \"SURPLUS_ADJUST\"}"));
            assertEquals(Arrays.asList("1001 2026-01-20 10", "1001 2026-02-10 50", "2001 2026-02-10 95"), orders(LocalMRPRunner.run(run)));
        }
    }

    @Test
    public void transferRequirementsArePlannedOnceAtTheSupplyOrg() throws Exception {
        for (boolean balanceNew : new boolean[] { false, true }) {
            // the item is a storage part; its sales orders are of org 200, supplied by org 100, which holds its stock
            JSONObject run = runFile("examples/run.json");
            JSONObject settings = run.getJSONObject("settings");
            settings.put("balanceNew", balanceNew);
            settings.put("requireOrgs", Arrays.asList("100", "200"));
            settings.getJSONObject("materials").getJSONObject("1001").put("MATERIALATTR", 10060);
            JSONObject entities = run.getJSONObject("entities");
            // Mapping SUPPLYORGUNIT to sorg lets each of the two sales orders below carry supply
            // org 100 beside its own org 200.
            entities.getJSONArray("mrp_resource_dataconfig").getJSONObject(0).getJSONObject("fieldmapping").put("SUPPLYORGUNIT", "sorg");
            for (int i = 0; i < 2; i++) {
                entities.getJSONArray("sm_salorder").getJSONObject(i).fluentPut("org", 200).put("sorg", 100);
            }
            LocalMRPRunner runner = LocalMRPRunner.run(run);
            // org 200 takes org 100's stock and transfer supplies for the rest, which org 100 plans once
            assertEquals(Arrays.asList("1001 2026-01-20 10", "1001 2026-02-10 50"), orders(runner));
            // Only details with a require org are kept, as "org entry > supply bill type qty".
            List<String> pegs = new ArrayList<>();
            for (DynamicObject d : saved("mrp_detail", runner.getRunId())) {
                if (d.get("requireorg") != null) {
                    pegs.add(d.get("requireorg") + " " + d.get("billentryid") + " > " + d.get("supplybilltype") + " " + d.get("supplyqty"));
                }
            }
            Collections.sort(pegs);
            // Org 200 takes 20 of stock for 5001 and covers that entry's other 10 and all 50 of
            // 5002 by the transfer bill type; org 100 plans the same 10 and 50 as its planned
            // orders.
            assertEquals(Arrays.asList("100 5001 > mrp_planorder 10", "100 5002 > mrp_planorder 50", "200 5001 > SUP-INV 20",
                    "200 5001 > 新建协同计划单 10", "200 5002 > 新建协同计划单 50"), pegs);
        }
    }
}
