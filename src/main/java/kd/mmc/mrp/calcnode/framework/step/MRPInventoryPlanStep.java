/*
 * Gathers materials from the supply table and from unmet balance mappings, and sums the storage
 * stock of each material per org. For each material that has both a level entry and a cached org
 * set, it adds a requirement in each org that is a requirement org of the run and whose stock is
 * below the minimum. Each added requirement goes into the balance result through addRequire. That
 * method uses dataAmount both to count the requirements and to give each one its row index.
 */
package kd.mmc.mrp.calcnode.framework.step;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Inventory level planning: for each balanced material and requirement org that the inventory
 * model names, whose stock is below the material's minimum level (run settings "invLevels":
 * material -> {min, max}), adds an unmet requirement of (max - stock) on the plan date.
 */
public class MRPInventoryPlanStep extends AbstractMRPSubStep {

    public MRPInventoryPlanStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        InventoryModel inventoryModel = ctx.getService(InventoryModel.class);
        JSONObject levels = inventoryModel.getLevels();
        // Without level settings the step adds no requirement.
        if (levels == null) {
            return null;
        }
        Map<Long, Set<Long>> mtOrgs = inventoryModel.getMtOrgsFromCache();
        Set<Long> requireOrgs = MRPUtil.setStringParseLong(ctx.getRequirorgs());
        // A LinkedHashSet drops duplicates and keeps the order in which materials are first seen,
        // which is the order the requirements are added in.
        Set<Long> materials = new LinkedHashSet<>();
        Map<String, BigDecimal> stocks = new HashMap<>();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        for (int i = 0; i < supplyTbl.size(); i++) {
            RowData supply = supplyTbl.fetchRow(i);
            // A missing material converts to 0L, so such rows are collected under material 0.
            Long material = MRPUtil.convert(supply.getValue(SupplyField.MATERIAL.getName()), 0L);
            materials.add(material);
            // Only rows flagged as storage data count as stock; every other supply row only adds
            // its material to the set.
            if (MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)) {
                Object org = supply.getValue(SupplyField.STOCKORG.getName());
                // When the stock org is missing, the supply org unit is used in its place.
                org = org == null ? supply.getValue(SupplyField.SUPPLYORGUNIT.getName()) : org;
                // Stock is keyed "material|org". For example, storage rows of material 100 in org
                // 5 with quantities 3 and 4 give "100|5" -> 7.
                stocks.merge(material + "|" + MRPUtil.convert(org, 0L), MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO), BigDecimal::add);
            }
        }
        // Materials that have unmet requirements but no supply row are checked as well.
        for (RSMapping mapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
            materials.add(MRPUtil.convert(mapping.getRequire().getValue(RequireField.MATERIAL.getName()), 0L));
        }
        for (Long material : materials) {
            JSONObject level = levels.getJSONObject(String.valueOf(material));
            Set<Long> orgs = mtOrgs.get(material);
            if (level == null || orgs == null) {
                continue;
            }
            BigDecimal min = MRPUtil.convert(level.get("min"), BigDecimal.ZERO);
            // A missing max defaults to min, so the requirement then lifts stock exactly to min.
            BigDecimal max = MRPUtil.convert(level.get("max"), min);
            for (Long org : orgs) {
                BigDecimal stock = stocks.getOrDefault(material + "|" + org, BigDecimal.ZERO);
                // An org with no stock entry counts as 0. For example, with min 10, max 50 and
                // stock 4, the check 4 < 10 holds and a requirement of 46 is added; a stock of
                // exactly 10 adds nothing.
                if (requireOrgs.contains(org) && stock.compareTo(min) < 0) {
                    addRequire(material, org, max.subtract(stock));
                }
            }
        }
        return null;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("库存计划", "MRPInventoryPlanStep_1", "mmc-mrp-mservice-calcnode");
    }

    /**
     * Adds the requirement straight to the balance result as unmet, so that it gets a planned order
     * and dependent requirements; it is not a row of the requirement table.
     */
    private void addRequire(Long material, Long org, BigDecimal qty) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        // The row index -1 - dataAmount gives -1, -2, ... to successive added rows, apart from the
        // table's own non-negative indices; the row starts with one null value per column.
        RequireRowData require = new RequireRowData(requireTbl.getSrcDatas(), -1 - dataAmount, requireTbl.getColIdx(), new Object[requireTbl.getColIdx().size()]);
        InvPlanUtil.updateInvRequireFields(ctx, require, org, material);
        require.update(RequireField.SUPPLYORGUNIT.getName(), org);
        require.update(RequireField.QTY.getName(), qty);
        // The requirement is dated on the plan date, in milliseconds.
        require.update(RequireField.DATE.getName(), ctx.getPlanDate().getTime());
        ctx.loadRequireMaterialExtProps(require);
        DataBalanceTable details = ctx.calcBalanceDetails();
        // An empty supply list with MatchType.LESS records the requirement as not covered by any
        // supply.
        details.addMapping(require, new ArrayList<>(0), MatchType.LESS);
        List<RSMapping> unVisited = details.getUnVisitedMappings();
        // The new mapping is taken as the last of the unvisited list, and its requirement quantity
        // is set to the full qty.
        unVisited.get(unVisited.size() - 1).setrQty(qty);
        // Incrementing here moves the next added row to the next lower index.
        dataAmount++;
    }
}
