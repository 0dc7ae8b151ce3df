/*
 * Checks two ways requirement rows get merged. The first test runs a whole local planning run from
 * a JSON run file whose plan merge rule combines the rows of one bill. The second test calls the
 * requirement-org merge step directly on a context whose rows are restored by hand. Before the
 * rows are restored and the step executes, the shared cache must already hold the merge-rule
 * setting, an org-merge row linking org 100 to rule 1, and the column metadata under event "e" and
 * model "11".
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.calcnode.framework.step.MRPReqOrgMergeRule;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

public class MRPMergeRuleTest {

    @Test
    public void planMergeRuleMergesTheRowsOfOneBill() throws Exception {
        LocalMRPRunner runner = LocalMRPRunner.run(MRPTestRun.runFile("examples/merge-rule.json"));
        // Orders and details are compared as strings that MRPTestRun formats, so the expected
        // lists depend on that formatting and on the contents of examples/merge-rule.json.
        assertEquals(Arrays.asList("1001 2026-01-20 80", "1001 2026-02-10 5"), MRPTestRun.orders(runner));
        // The detail for entry 5002 has null in every field after the arrow, while 5001 and 5101
        // each point to a PLAN supply.
        assertEquals(Arrays.asList("1001 5001 > PLAN 80 none", "1001 5002 > null null null", "1001 5101 > PLAN 5 none"),
                MRPTestRun.details(runner));
    }

    @Test
    public void orgMergeRuleMergesPerRequirementOrg() {
        MRPTestRun run = new MRPTestRun("{\"mergeRules\": {\"1\": {\"groupAttrs\": [\"BILLID\"]}}}");
        MRPTestRun.row("mrp_orgmerge", "createorg", 100L, "mergerule", 1L, "enable", "1", "status", "C");
        // This column order gives each Object[] below its meaning: material, quantity, date, org,
        // bill id, bill entry id and stock flag.
        MRPCacheManager.getInst().putData(run.runId, MRPRuntimeConsts.getMetaKey("e", "11"),
                "[\"MATERIAL\", \"QTY\", \"DATE\", \"PRODUCTIONORGUNIT\", \"BILLID\", \"BILLENTRYID\", \"ISSTOCK\"]");
        KDCloudCPSEnv ctx = run.ctx();
        // Org 100 has bill 500 split over two dates (30 and 50) plus a stock row on bill 900, and
        // org 200 has bill 600 split into 10 and 20; "1001" is the material part of the key.
        ctx.restoreTableDatas("e", "11", "1001", Arrays.asList(
                new Object[] { 1001L, 30, 1768867200000L, 100L, 500L, 5001L, false },
                new Object[] { 1001L, 50, 1770681600000L, 100L, 500L, 5002L, false },
                new Object[] { 1001L, 40, 1768867200000L, 100L, 900L, 9001L, true },
                new Object[] { 1001L, 10, 1768867200000L, 200L, 600L, 6001L, false },
                new Object[] { 1001L, 20, 1770681600000L, 200L, 600L, 6002L, false }), true);
        new MRPReqOrgMergeRule(ctx).execute();
        RequirementDataTable tbl = ctx.requireDatas();
        List<String> rows = new ArrayList<>();
        // Each row is rendered as org, bill entry id and quantity.
        for (int i = 0; i < tbl.size(); i++) {
            rows.add(tbl.getValue("PRODUCTIONORGUNIT", i) + " " + tbl.getValue("BILLENTRYID", i) + " " + tbl.getValue("QTY", i));
        }
        // Sorting makes the check independent of the order the step leaves rows in; in the
        // expected list, 80 is 30 + 50 from bill 500's two rows, and 5002 stays at 0 rather than
        // being removed, so five rows remain.
        Collections.sort(rows);
        // org 100 merges bill 500 into its first row and keeps its stock row; org 200 has no rule
        assertEquals(Arrays.asList("100 5001 80", "100 5002 0", "100 9001 40", "200 6001 10", "200 6002 20"), rows);
    }
}
