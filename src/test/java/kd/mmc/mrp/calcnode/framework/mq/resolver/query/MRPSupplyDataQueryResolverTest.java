/*
 * Checks that supply rows of model 21 are cached per material under "supply-" groups, together
 * with the list of materials and the row count.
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
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPSupplyDataQueryResolverTest {

    @Test
    public void suppliesAreCachedPerMaterial() {
        MRPTestRun run = new MRPTestRun("{}");
        MRPTestRun.config(21, "im_inv_realbalance", "MATERIAL", "material", "QTY", "qty", "ISSTORAGEDATA", "isstorage");
        MRPTestRun.row("im_inv_realbalance", "material", 1001L, "qty", 20, "isstorage", true);
        MRPTestRun.row("im_inv_realbalance", "material", 2001L, "qty", 25, "isstorage", true);
        MRPEvent evt = new MRPDataFetchEvent4Supply(run.runId);
        assertTrue(run.fetch(evt, "21").getBooleanValue("success"));

        List<Object[]> rows = JSON.parseArray(run.group("supply-2001").get(MRPRuntimeConsts.getDataKey(evt.getEventId(), "21", "")), Object[].class);
        assertEquals(1, rows.size());
        // The stored row holds the three mapped columns in mapping order, then model id 21 and
        // model number M21; JSON returns the numbers as Integer.
        assertEquals(Arrays.asList(2001, 25, true, 21, "M21"), Arrays.asList(rows.get(0)));
        assertEquals(new HashSet<>(Arrays.asList("1001", "2001")),
                new HashSet<>(JSON.parseArray(run.data(MRPRuntimeConsts.getSeparateKey(evt.getEventId(), "21")), String.class)));
        // Both rows are counted, even though each lands in its own group.
        assertEquals("2", run.data(MRPRuntimeConsts.getRowCountKey(evt.getEventId(), "21")));
    }
}
