package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.calcnode.framework.mq.MRPTestRun;
import kd.mmc.mrp.framework.runner.LocalMRPRunner;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Lot sizing and purchase quota in the balance, through the runner on examples/lot-sizing.json.
 */
public class LotSizingTest {

    @Test
    public void lotSizingPoliciesAndQuotaShapeThePlannedOrders() throws Exception {
        Map<String, List<String>> orders = run(MRPTestRun.runFile("examples/lot-sizing.json"));
        // Direct lot, min 100, increment 25, max 200: 130 -> 100 + 2 * 25; 260 -> 200, and the rest 60 -> 100.
        assertEquals(Arrays.asList("150 2026-01-20 null", "200 2026-02-10 null", "100 2026-02-10 null"), orders.get("4001"));
        // Fixed lot: 120 less 20 in stock, two lots of 50.
        assertEquals(Arrays.asList("50 2026-01-20 null", "50 2026-01-20 null"), orders.get("4002"));
        // Periods of 7 days from Jan 12: 10 + 20 at Jan 12, 40 (Jan 22) at the second period's start, Jan 19.
        assertEquals(Arrays.asList("30 2026-01-12 null", "40 2026-01-19 null"), orders.get("4003"));
        // Two dates per order: Jan 12 (10 + 5, one date) and Jan 15; Jan 22 starts the next order.
        assertEquals(Arrays.asList("35 2026-01-12 null", "40 2026-01-22 null"), orders.get("4004"));
        // Jan 12 and Jan 25 lie in the special period Jan 1-31 (merge date Jan 10); Feb 5 keeps its date.
        assertEquals(Arrays.asList("30 2026-01-10 null", "40 2026-02-05 null"), orders.get("4005"));
        // Quota 60:40 between two suppliers.
        assertEquals(Arrays.asList("60 2026-01-20 9001", "40 2026-01-20 9002"), orders.get("4006"));
    }

    @Test
    public void zeroLotSizesAndEmptyQuota() throws Exception {
        JSONObject run = MRPTestRun.runFile("examples/lot-sizing.json");
        JSONObject materials = run.getJSONObject("settings").getJSONObject("materials");
        // Zero sizes act as unset: each requirement becomes one order of its own quantity, 130 and
        // 260.
        materials.getJSONObject("4001").fluentPut("MINLOTSIZE", 0).fluentPut("LOTSIZEINCREMENT", 0).fluentPut("MAXLOTSIZE", 0);
        // With a fixed lot of 0, the 120 less 20 in stock is planned as a single order of 100.
        materials.getJSONObject("4002").put("FIXLOTSIZE", 0);
        // A quota part merged by period whose scheme has no entries: planned as one order, no supplier.
        materials.getJSONObject("4006").fluentPut("BATCHPOLICY", "C").fluentPut("__MATERIALPLAN__", 1).put("FIXEDPERIOD", 7);
        run.getJSONObject("entities").put("msbd_quota", Collections.emptyList());
        Map<String, List<String>> orders = run(run);
        assertEquals(Arrays.asList("130 2026-01-20 null", "260 2026-02-10 null"), orders.get("4001"));
        assertEquals(Collections.singletonList("100 2026-01-20 null"), orders.get("4002"));
        assertEquals(Collections.singletonList("100 2026-01-20 null"), orders.get("4006"));
    }

    /**
     * Runs the run file and returns the saved planned orders per material as "qty date supplier", by
     * date and then larger quantity first.
     */
    private static Map<String, List<String>> run(JSONObject runFile) throws Exception {
        List<DynamicObject> saved = new ArrayList<>(Arrays.asList(MRPTestRun.saved("mrp_planorder", LocalMRPRunner.run(runFile).getRunId())));
        // Date first, then larger quantity first, so orders on the same date list in a fixed
        // order: 200 before 100 on Feb 10.
        saved.sort(Comparator.comparing((DynamicObject o) -> MRPUtil.convert(o.get("supplydate"), 0L))
                .thenComparing(o -> MRPUtil.convert(o.get("qty"), BigDecimal.ZERO), Comparator.reverseOrder()));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Keyed by material as text and sorted, so the lookups by "4001" to "4006" match.
        Map<String, List<String>> orders = new TreeMap<>();
        for (DynamicObject o : saved) {
            // stripTrailingZeros turns e.g. 150.00 into "150", and toPlainString keeps 100 from
            // printing as "1E+2".
            String qty = MRPUtil.convert(o.get("qty"), BigDecimal.ZERO).stripTrailingZeros().toPlainString();
            orders.computeIfAbsent(String.valueOf(o.get("material")), k -> new ArrayList<>())
                    .add(qty + " " + day.format(MRPUtil.convert(o.get("supplydate"), 0L)) + " " + o.get("supplier"));
        }
        return orders;
    }
}
