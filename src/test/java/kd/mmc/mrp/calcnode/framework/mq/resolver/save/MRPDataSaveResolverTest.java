/*
 * Runs a complete local planning run twice from the same run file: once with default detail
 * saving, and once split into batches of 2. Each pass checks the saved plan orders, the saved
 * detail rows and how the details are keyed in the cache. Using the last run's id, the test then
 * sends a plan-order clear event for a new run of plan 100 and checks which orders remain. runner
 * holds the last run of the loop, so the clearing part depends on the order of the loop.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import static kd.mmc.mrp.calcnode.framework.mq.MRPTestRun.saved;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPDataSaveResolverTest {

    @Test
    public void balancedRunIsSavedInBothDetailModesAndClearedByTheNextRun() throws Exception {
        LocalMRPRunner runner = null;
        for (String cfg : new String[] { "{}", "{\"DETAIL_SAVING_MODE\":\"BY_SPLIT\",\"DETAIL_SAVING_BATCH\":2}" }) {
            JSONObject file = MRPTestRun.runFile("examples/run.json");
            // cfg replaces the cfg object in the run file's settings for this pass.
            file.getJSONObject("settings").put("cfg", JSON.parseObject(cfg));
            runner = LocalMRPRunner.run(file);
            String runId = runner.getRunId();
            // The last reply carries the detail counts in its params, and both modes report [3,7].
            assertEquals("[3,7]", runner.getReplies().get(runner.getReplies().size() - 1).getJSONObject("params").getString(MultiThreadCacheKey.KEY_DETAILS.name()));
            assertEquals(Arrays.asList("10", "50", "95"), values(saved("mrp_planorder", runId), "qty"));
            assertEquals(Arrays.asList("10", "20", "50", "40", "20", "95", "5"), values(saved("mrp_detail", runId), "supplyqty"));
            // cfg.length() == 2 picks out the "{}" pass: default mode keys details by material,
            // and split mode keys them by material and batch index, for example 2001|0 and 2001|1.
            assertEquals(cfg.length() == 2 ? "[1001, 3001, 2001]" : "[1001|0, 1001|1, 3001|0, 2001|0, 2001|1]",
                    MRPCacheManager.getInst().getSubDataMap(runId, "details").keySet().toString());
        }

        // The next run of the same plan clears the earlier run's orders, not its own nor another plan's.
        String runId = runner.getRunId();
        String nextRun = "next-" + runId;
        // The next run's settings name plan org 100, which determines which orders it clears.
        MRPCacheManager.getInst().putData(nextRun, KDCloudCPSEnv.KEY_SETTINGS, "{\"planOrgId\":100}");
        MRPTestRun.row("mrp_planorder", "mrprunid", nextRun, "plan", 100L, "qty", 7);
        // An order of plan 200 under the earlier run id, used to show that clearing stays within
        // the plan.
        MRPTestRun.row("mrp_planorder", "mrprunid", runId, "plan", 200L, "qty", 8);
        MRPPlanOrderClearEvent clear = new MRPPlanOrderClearEvent(nextRun);
        // The consumer handles the event in this call and writes its reply to the cache under
        // "reply|" plus the event id.
        new MRPCalcNodeConsumer().onMessage(clear, null, false, id -> { });
        JSONObject reply = JSON.parseObject(MRPCacheManager.getInst().getData(nextRun, "reply|" + clear.getEventId()));
        // The reply reports 3, matching the earlier run's three plan-100 orders of 10, 50 and 95.
        assertEquals("3", reply.getJSONObject("params").getString(MultiThreadCacheKey.KEY_DETAILS.name()));
        // Of the earlier run, only the plan-200 order of 8 remains.
        assertEquals(Arrays.asList("8"), values(saved("mrp_planorder", runId), "qty"));
        assertEquals(Arrays.asList("7"), values(saved("mrp_planorder", nextRun), "qty"));
    }

    private static List<String> values(DynamicObject[] objs, String field) {
        List<String> ret = new ArrayList<>();
        for (DynamicObject obj : objs) {
            ret.add(String.valueOf(obj.get(field)));
        }
        return ret;
    }
}
