// Stand-in for another product's supplier quota service (called through the platform's service
// dispatch); here it shares each requested base quantity among the suppliers of the quota entries
// ("msbd_quota": scheme, org, material, supplier, ratio) in the in-memory entity store, by ratio.
package kd.mpscmm.msbd.quota;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Quota calculation: each supplier's share of a base quantity under a quota scheme.
 */
public class QuotaCalculateService {

    public static void register() {
        DispatchServiceHelper.register("mpscmm", "msbd", "msbdQuotaService", "quotaCalculateService", QuotaCalculateService::calculate);
    }

    /**
     * Request {quotaSchemeID, dataInfos: {id: {org, material, validdate, baseQty}}}; answers
     * {success, quotaRecordDetails: [{dataSuccess, recordDetail, quotaCalculateResultInfos:
     * {id: [{supplier, srcAdjustBaseQty}]}}]}, one record per data info.
     */
    @SuppressWarnings("unchecked")
    private static Object calculate(Object[] params) {
        Map<String, Object> request = (Map<String, Object>) params[0];
        Object scheme = request.get("quotaSchemeID");
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map.Entry<String, Object> data : ((Map<String, Object>) request.get("dataInfos")).entrySet()) {
            Map<String, Object> info = (Map<String, Object>) data.getValue();
            DynamicObject[] quotas = BusinessDataServiceHelper.load("msbd_quota", "supplier,ratio", new QFilter[]{
                    new QFilter("scheme", "=", scheme), new QFilter("org", "=", info.get("org")), new QFilter("material", "=", info.get("material"))});
            Map<String, Object> record = new HashMap<>();
            record.put("dataSuccess", quotas.length > 0);
            if (quotas.length == 0) {
                record.put("recordDetail", String.format("No quota of scheme %s for material %s in org %s.", scheme, info.get("material"), info.get("org")));
            } else {
                record.put("quotaCalculateResultInfos", Collections.singletonMap(data.getKey(), shares(quotas, (BigDecimal) info.get("baseQty"))));
            }
            records.add(record);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("quotaRecordDetails", records);
        return result;
    }

    // Shares by ratio, to baseQty's scale; the last supplier takes what rounding leaves, so the shares
    // add up to baseQty.
    private static List<Map<String, Object>> shares(DynamicObject[] quotas, BigDecimal baseQty) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject quota : quotas) {
            total = total.add(new BigDecimal(String.valueOf(quota.get("ratio"))));
        }
        List<Map<String, Object>> shares = new ArrayList<>(quotas.length);
        BigDecimal rest = baseQty;
        for (int i = 0; i < quotas.length; i++) {
            BigDecimal qty = rest;
            if (i < quotas.length - 1) {
                BigDecimal ratio = new BigDecimal(String.valueOf(quotas[i].get("ratio")));
                qty = baseQty.multiply(ratio).divide(total, baseQty.scale(), RoundingMode.HALF_UP);
            }
            rest = rest.subtract(qty);
            Map<String, Object> share = new HashMap<>();
            share.put("supplier", quotas[i].get("supplier"));
            share.put("srcAdjustBaseQty", qty);
            shares.add(share);
        }
        return shares;
    }
}
