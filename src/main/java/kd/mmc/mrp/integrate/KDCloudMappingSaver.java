/*
 * Makes the planned orders of the balance and hands them on as maps. Each flagged mapping keeps
 * the orders lot sizing put on it, or gets one order for its net quantity. Missing id, number,
 * supply date and supply org are then filled from the requirement. saveMapping stores how many
 * maps it produced, which getCreatePoCount returns afterwards. saveMappingAndWriteRedis calls
 * saveMapping, groups the maps by material and writes each group and its size to the run cache.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Makes the planned orders of the balance: one order for the net quantity of each unmet requirement
 * that should get one (or the orders lot sizing already put on the mapping), completed with id,
 * number, dates and org, left on the mapping and returned as maps for the run cache.
 */
public class KDCloudMappingSaver implements IMRPDataSaveResolver {

    /**
     * Overwritten by every saveMapping call, so it holds the count of the latest call only; it is
     * 0 before the first call.
     */
    private int createPoCount;

    @Override
    public List<Map<String, Object>> saveMapping(IMRPEnvProvider ctx, List<RSMapping> mappings) {
        String outputType = ctx.getService(RequireDataModel.class).getOutputType();
        List<Map<String, Object>> orders = new ArrayList<>();
        for (RSMapping mapping : mappings) {
            RequireRowData require = mapping.getRequire();
            // A missing net quantity counts as zero.
            BigDecimal rQty = mapping.getrQty() == null ? BigDecimal.ZERO : mapping.getrQty();
            List<SimplePlanOrder> pos = mapping.getPoList();
            // && binds tighter than ||. A mapping is skipped when it is not flagged, when it has
            // neither orders nor a positive quantity (an empty list with rQty 0), or when the
            // requirement carries an exception number.
            if (!mapping.isGenPlanOrder() || pos.isEmpty() && rQty.signum() <= 0 || MRPUtil.hasException(require.getString(RequireField.EXCEPTIONNUMBER.getName()))) {
                continue;
            }
            // With no lot-sized orders, one order for the whole net quantity is added to the list
            // from getPoList.
            if (pos.isEmpty()) {
                SimplePlanOrder po = new SimplePlanOrder();
                po.setQty(rQty);
                pos.add(po);
            }
            // Start and order dates are worked out from the quantity only when the requirement
            // lacks a start date; toMap reads both.
            if (require.getValue(RequireField.__START_DATE__.getName()) == null) {
                MRPUtil.calcDate(require, rQty, ctx);
            }
            Object supplyOrg = require.getValue(RequireField.SUPPLYORGUNIT.getName());
            // The supply org falls back to the production org. If both are null, numbers are
            // generated for the text "null".
            supplyOrg = supplyOrg == null ? require.getValue(RequireField.PRODUCTIONORGUNIT.getName()) : supplyOrg;
            // One number is generated per order, and order i takes numbers[i] when it has no
            // number yet.
            String[] numbers = MRPUtil.genBatchPONum(ctx, String.valueOf(supplyOrg), pos.size());
            for (int i = 0; i < pos.size(); i++) {
                SimplePlanOrder po = pos.get(i);
                // Only missing values are filled, so an id, number, date or org already set by lot
                // sizing is kept.
                if (po.getId() == null) {
                    po.setId(String.valueOf(ID.genLongId()));
                }
                if (po.getNumber() == null) {
                    po.setNumber(numbers[i]);
                }
                if (po.getSupplyDate() == null) {
                    po.setSupplyDate(require.getValue(RequireField.DATE.getName()));
                }
                if (po.getProductOrgUnit() == null) {
                    po.setProductOrgUnit(supplyOrg);
                }
                orders.add(toMap(ctx, po, require, outputType));
            }
        }
        createPoCount = orders.size();
        return orders;
    }

    @Override
    public void saveMappingAndWriteRedis(IMRPEnvProvider ctx, List<RSMapping> mappings) {
        Map<String, List<Map<String, Object>>> byMaterial = new HashMap<>();
        for (Map<String, Object> order : saveMapping(ctx, mappings)) {
            // The material value is keyed as text, so orders without a material are grouped under
            // "null".
            byMaterial.computeIfAbsent(String.valueOf(order.get("material")), k -> new ArrayList<>()).add(order);
        }
        // The cast requires the configured batch size to be an Integer; any other type throws
        // ClassCastException.
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.PO_REDIS_DATA_BATCH);
        for (Map.Entry<String, List<Map<String, Object>>> entry : byMaterial.entrySet()) {
            MRPCacheManager.getInst().setPlanOrders(ctx, entry.getKey(), entry.getValue(), batchSize);
            // Next to the orders, the number of orders of each material is stored under its split
            // key as text.
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getPlanOrderSplitKey(ctx.getMRPContextId(), entry.getKey()),
                    String.valueOf(entry.getValue().size()));
        }
    }

    @Override
    public int getCreatePoCount() {
        return createPoCount;
    }

    /**
     * The LinkedHashMap keeps the keys in insertion order. Quantity, supply date, supply org and
     * id come from the order; material, unit, the start and order dates and the bill references
     * come from the requirement.
     */
    private static Map<String, Object> toMap(IMRPEnvProvider ctx, SimplePlanOrder po, RequireRowData require, String outputType) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("id", po.getId());
        order.put("number", po.getNumber());
        order.put("billtype", outputType);
        order.put("mrprunid", ctx.getMRPContextId());
        order.put("material", require.getValue(RequireField.MATERIAL.getName()));
        order.put("materialattr", require.getValue(RequireField.MATERIALATTR.getName()));
        order.put("baseunit", require.getValue(RequireField.BASEUNIT.getName()));
        order.put("qty", po.getQty());
        order.put("supplydate", po.getSupplyDate());
        order.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
        order.put("orderdate", require.getValue(RequireField.__ORDER_DATE__.getName()));
        order.put("supplyorg", po.getProductOrgUnit());
        order.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        order.put("reqbillno", require.getValue(RequireField.BILLNUMBER.getName()));
        order.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
        // The order's own supplier wins; the requirement's quota supplier is used only when the
        // order has none.
        order.put("supplier", po.getSupplier() != null ? po.getSupplier() : require.getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
        return order;
    }
}
