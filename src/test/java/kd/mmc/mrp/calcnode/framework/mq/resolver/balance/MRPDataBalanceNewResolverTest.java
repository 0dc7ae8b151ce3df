/*
 * Runs examples/run.json through the local runner with balanceNew set, and expects the same
 * planned orders as the default balance in MRPDataBalanceResolverTest.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;

public class MRPDataBalanceNewResolverTest {

    @Test
    public void newerBalanceGivesTheSameOrders() throws Exception {
        JSONObject run = MRPTestRun.runFile("examples/run.json");
        run.getJSONObject("settings").put("balanceNew", true);
        LocalMRPRunner runner = LocalMRPRunner.run(run);
        // The sixth reply the runner recorded is expected to come from the newer balance event.
        assertEquals("MRPDataBalanceNewEvent", runner.getReplies().get(5).getString("event"));
        assertEquals(Arrays.asList("1001 2026-01-20 10", "1001 2026-02-10 50", "2001 2026-02-10 95"), MRPTestRun.orders(runner));
    }
}
