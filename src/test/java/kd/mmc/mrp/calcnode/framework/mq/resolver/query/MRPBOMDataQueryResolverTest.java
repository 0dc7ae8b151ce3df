/*
 * Checks how BOM links of model 31 are fetched. Starting from the materials selected for the run,
 * links are expanded level by level and stored in chunks, and a BOM that is too deep is rejected.
 * bomRun holds the shared setup: it maps the two columns, adds one table row per parent-child pair
 * and marks material 1 as the only selected material.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPBOMDataQueryResolverTest {

    private static MRPTestRun bomRun(String settingsJson, long... links) {
        MRPTestRun run = new MRPTestRun(settingsJson);
        MRPTestRun.config(31, "pdm_mftbom", "MATERIAL", "material", "CHILDMATERIAL", "child");
        // links holds pairs of parent then child, so its length must be even or links[i + 1]
        // overflows the array.
        for (int i = 0; i < links.length; i += 2) {
            MRPTestRun.row("pdm_mftbom", "material", links[i], "child", links[i + 1]);
        }
        MRPCacheManager.getInst().putData(run.runId, MRPRuntimeConsts.getSelectBillMaterialKey(run.runId), "[\"1\"]");
        return run;
    }

    @Test
    public void selectedMaterialsAreExpandedLevelByLevelInChunks() {
        // The links are 1>2, 2>3 and 8>9; with MEM_DATA_STORE_CNT set to 1, the two reachable
        // links end up in two chunks.
        MRPTestRun run = bomRun("{\"cfg\": {\"MEM_DATA_STORE_CNT\": 1}}", 1, 2, 2, 3, 8, 9);
        MRPEvent evt = new MRPDataFetchEvent4BOM(run.runId);
        assertTrue(run.fetch(evt, "31").getBooleanValue("success"));

        List<String> chunks = JSON.parseArray(run.data(MRPRuntimeConsts.getSeparateKey(evt.getEventId(), "31")), String.class);
        List<String> links = new ArrayList<>();
        for (String chunk : chunks) {
            // Each chunk's rows are stored in group "bom-" plus the chunk id, under the event's
            // data key with an empty last part.
            for (Object[] row : JSON.parseArray(run.group("bom-" + chunk).get(MRPRuntimeConsts.getDataKey(evt.getEventId(), "31", "")), Object[].class)) {
                links.add(row[0] + ">" + row[1]);
            }
        }
        assertEquals(2, chunks.size());
        // 8>9 is absent because material 8 is neither selected nor reached from material 1.
        assertEquals(Arrays.asList("1>2", "2>3"), links);
        // The row count is that of the 2 rows kept, not the 3 table rows.
        assertEquals("2", run.data(MRPRuntimeConsts.getQueryModelRowCountKey("31")));
    }

    @Test
    public void bomDeeperThan99LevelsFails() {
        // Builds the chain 1>2, 2>3 and so on up to 100>101, which is 100 links deep.
        long[] links = new long[200];
        for (int i = 0; i < 100; i++) {
            links[2 * i] = i + 1;
            links[2 * i + 1] = i + 2;
        }
        MRPTestRun run = bomRun("{}", links);
        JSONObject reply = run.fetch(new MRPDataFetchEvent4BOM(run.runId), "31");
        assertFalse(reply.getBooleanValue("success"));
        // The error text must equal the overflow message from Errors exactly.
        assertEquals(Errors.getOverflowMaxLlc(), reply.getString("error"));
    }
}
