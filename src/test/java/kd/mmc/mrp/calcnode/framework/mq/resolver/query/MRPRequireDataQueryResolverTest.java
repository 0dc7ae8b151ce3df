/*
 * Checks the fetch of requirement rows of model 11. Rows are grouped by material under "require-"
 * keys, and the cache also receives metadata, the list of materials, configured and track numbers,
 * and a row count. The second test shows that a rowChecks setting for the model filters rows by
 * column value before they are counted.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPRequireDataQueryResolverTest {

    @Test
    public void requirementsAreCachedPerMaterial() {
        MRPTestRun run = new MRPTestRun("{}");
        MRPTestRun.config(11, "sm_salorder", "MATERIAL", "material", "QTY", "qty", "PRODUCTIONORGUNIT", "org",
                "CONFIGUREDCODE", "code", "TRACKNUMBER", "track");
        MRPTestRun.row("sm_salorder", "material", 1001L, "qty", 30, "org", 100L, "code", 7L, "track", 55L);
        MRPTestRun.row("sm_salorder", "material", 1001L, "qty", 50, "org", 100L, "code", 7L);
        MRPTestRun.row("sm_salorder", "material", 1002L, "qty", 5, "org", 100L);
        MRPEvent evt = new MRPDataFetchEvent4Require(run.runId);
        assertTrue(run.fetch(evt, "11").getBooleanValue("success"));

        String dataKey = MRPRuntimeConsts.getDataKey(evt.getEventId(), "11", "");
        List<Object[]> rows = JSON.parseArray(run.group("require-1001").get(dataKey), Object[].class);
        assertEquals(2, rows.size());
        // Index 5 is __MODEL_ID__ in the metadata below: the five mapped columns come first, and
        // two model columns are appended after them.
        assertEquals(11, rows.get(0)[5]);
        assertEquals(Arrays.asList("MATERIAL", "QTY", "PRODUCTIONORGUNIT", "CONFIGUREDCODE", "TRACKNUMBER", "__MODEL_ID__", "__MODEL_NUMBER__"),
                JSON.parseArray(run.data(MRPRuntimeConsts.getMetaKey(evt.getEventId(), "11")), String.class));
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002")),
                new HashSet<>(JSON.parseArray(run.data(MRPRuntimeConsts.getSeparateKey(evt.getEventId(), "11")), String.class)));
        // Rows with a configured code give an entry rendered as code-org, so 7 and 100 produce
        // "7-100", listed once for the two rows that share it.
        assertEquals("[\"7-100\"]", run.group(MRPRuntimeConsts.getRequireConfigKey(run.runId)).get(dataKey));
        // Only the first row has a track number, so the list holds 55 alone.
        assertEquals("[55]", run.group(MRPRuntimeConsts.getRequireTrackKey(run.runId)).get(dataKey));
        // The count covers all three rows across both materials.
        assertEquals("3", run.data(MRPRuntimeConsts.getRowCountKey(evt.getEventId(), "11")));
    }

    @Test
    public void rowCheckOfTheSettingsLeavesRowsOut() {
        MRPTestRun run = new MRPTestRun("{\"rowChecks\": {\"11\": {\"PRODUCTIONORGUNIT\": 100}}}");
        MRPTestRun.config(11, "sm_salorder", "MATERIAL", "material", "PRODUCTIONORGUNIT", "org");
        MRPTestRun.row("sm_salorder", "material", 1001L, "org", 100L);
        MRPTestRun.row("sm_salorder", "material", 1001L, "org", 200L);
        MRPEvent evt = new MRPDataFetchEvent4Require(run.runId);
        run.fetch(evt, "11");
        // Of the two rows, only the one with org 100 passes the check, so the count is 1.
        assertEquals("1", run.data(MRPRuntimeConsts.getRowCountKey(evt.getEventId(), "11")));
    }
}
