/*
 * Each unmet balance mapping that has a positive quantity, is flagged for dependent requirements,
 * has no exception and is a made material is exploded. The step finds the mapping's BOM, works out
 * the parent's dates, then creates one requirement row for each BOM row that shares that BOM id.
 * The new rows are appended to the requirement table, and dataAmount is how much the table grew.
 * Dates flow from calcDate on the parent to syncDateCalcSettings on each child, so calcDate must
 * run first.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Explodes the net requirements of made materials through their BOM: every BOM entry becomes a
 * dependent requirement row of the child material in the requirement table.
 */
public class MRPMDependentReqStep extends AbstractMRPSubStep {

    /** Parent columns a dependent requirement takes over when the child material has no value. */
    private static final String[] INHERITED = { RequireField.PRODUCTIONORGUNIT.getName(), RequireField.SUPPLYORGUNIT.getName(),
            RequireField.BILL_ENTITY.getName(), RequireField.BILLID.getName(), RequireField.BILLNUMBER.getName(), RequireField.BILLENTRYID.getName(),
            RequireField.BILLENTRYSEQ.getName(), RequireField.PLANMODE.getName(), RequireField.PLAN_STRATEGY.getName(),
            RequireField.DEFAULT_PLAN_STRATEGY.getName(), RequireField.TRACKNUMBER.getName(), RequireField.PROJECTNUMBER.getName(),
            RequireField.CONFIGUREDCODE.getName(), RequireField.__PLAN_TAG__.getName(), RequireField.__PRIORITY_LEVEL__.getName(),
            RequireField.TOP_REQUIRE_DATE.getName(), RequireField.__REQUIRE_SOURCE__.getName(), CommonField.__MODEL_ID__.name(),
            CommonField.__MODEL_NUMBER__.name() };

    public MRPMDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        BOMStructDataTable bomTbl = ctx.bomDatas();
        HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(0);
        HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(0);
        HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(0);
        Map<String, ReplaceStruct> repStructs = new HashMap<>(0);
        // Recording the size here lets the step count the rows it appends.
        int before = ctx.requireDatas().size();
        // A copy is iterated, so the loop works on the mappings as they stand when the step
        // starts.
        for (RSMapping m : new ArrayList<>(ctx.calcBalanceDetails().getUnVisitedMappings())) {
            RequireRowData rData = m.getRequire();
            BigDecimal rQty = parentQty(m);
            if (rQty.signum() <= 0 || !m.isCreateDepentRequire() || MRPUtil.hasException(rData.getString(RequireField.EXCEPTIONNUMBER.getName())) || !isMade(rData)) {
                continue;
            }
            // findBOM uses only the material, so the first BOM row of that parent material is
            // chosen.
            int bomIdx = findBOM(rData, rQty);
            if (bomIdx < 0) {
                continue;
            }
            Object bomId = bomTbl.getValue(BOMField.BOMID.getName(), bomIdx);
            // The column index maps each BOM id to all of its rows, so children lists every entry
            // of the found BOM, including the found row.
            List<Integer> children = bomTbl.getCol(BOMField.BOMID.getName()).get(bomId);
            // This must run before the children are created, because each child reads the parent's
            // __START_DATE__ for its own date.
            calcDate(rData, rQty);
            for (int j = 0; j < children.size(); j++) {
                createDependentRequire(m, rData, rQty, rQtyMap, parentQuota, parentBalancePeriod, repStructs, children, children.get(j), String.valueOf(bomId), j);
            }
        }
        // For example, with 40 rows before and 52 after, dataAmount is 12.
        this.dataAmount = ctx.requireDatas().size() - before;
        return null;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("计算相关需求", "MRPMDependentReqStep_0", "mmc-mrp-mservice-calcnode");
    }

    /**
     * A storage part: like the balance steps, the step takes it as covered by a transfer between
     * orgs, so it is not exploded.
     */
    protected boolean isFabricatedpart(RequireRowData row) {
        // A missing attribute converts to OTHER, so such a row never matches here.
        return MaterialAttribute.STORAGEPART.getValue() == materialAttr(row);
    }

    /**
     * Adds to the requirement table the dependent requirement of the BOM entry at row childIdx of
     * the BOM table for rQty of the parent: rQty * numerator / denominator * (1 + scrap rate) +
     * fixed scrap, the scrap only when the run counts it.
     */
    public void createDependentRequire(DataBalanceTable.RSMapping m, RequireRowData rData, BigDecimal rQty, HashMap<Integer, BigDecimal> rQtyMap,
            HashMap<Integer, BigDecimal> parentQuota, HashMap<Integer, Integer> parentBalancePeriod, Map<String, ReplaceStruct> repStructs,
            List<Integer> children, int childIdx, String bomFID, int childrenListIdx) {
        RowData entry = ctx.bomDatas().fetchRow(childIdx);
        Object material = entry.getValue(BOMField.CHILDMATERIAL.getName());
        // A BOM row without a child material adds no requirement.
        if (material == null) {
            return;
        }
        BigDecimal numerator = bomQty(entry, BOMField.CHILDNUMERATOR, BigDecimal.ONE);
        BigDecimal denominator = bomQty(entry, BOMField.CHILDDENOMINATOR, BigDecimal.ONE);
        // Scrap rate and fixed scrap are counted only when the run enables scrap; otherwise both
        // are 0.
        BigDecimal scrapRate = ctx.isScrapRation() ? bomQty(entry, BOMField.CHILDSCRAPRATE, BigDecimal.ZERO) : BigDecimal.ZERO;
        BigDecimal fixScrap = ctx.isScrapRation() ? bomQty(entry, BOMField.CHILDFIXSCRAP, BigDecimal.ZERO) : BigDecimal.ZERO;
        BigDecimal qty = rQty.multiply(numerator).multiply(BigDecimal.ONE.add(scrapRate));
        // A denominator of 0 or 1 skips the division, so a zero denominator raises no error and
        // acts as 1. DECIMAL64 rounds to 16 significant digits.
        if (denominator.signum() != 0 && denominator.compareTo(BigDecimal.ONE) != 0) {
            qty = qty.divide(denominator, MathContext.DECIMAL64);
        }
        // Fixed scrap is added once per dependent and is not scaled by rQty. For example, rQty 10,
        // numerator 3, denominator 2, scrap rate 0.1 and fixed scrap 1 give 10*3*1.1 = 33, then /2
        // = 16.5, then +1 = 17.5.
        qty = qty.add(fixScrap);

        RequirementDataTable requireTbl = ctx.requireDatas();
        // The index is the table's current size, which is the position the row takes once fill
        // appends it.
        RequireRowData dependent = new RequireRowData(requireTbl.getSrcDatas(), requireTbl.size(), requireTbl.getColIdx(), new Object[requireTbl.getColIdx().size()]);
        dependent.update(RequireField.MATERIAL.getName(), material);
        // The child's own material properties load first, so the parent's values only fill the
        // columns that stay null.
        ctx.loadRequireMaterialExtProps(dependent);
        for (String field : INHERITED) {
            if (dependent.getValue(field) == null) {
                dependent.update(field, rData.getValue(field));
            }
        }
        // __REQUIRE_SOURCE__ is already inherited, so this fallback applies only when the parent
        // had none either; the parent's bill number is then used.
        if (dependent.getValue(RequireField.__REQUIRE_SOURCE__.getName()) == null) {
            dependent.update(RequireField.__REQUIRE_SOURCE__.getName(), rData.getValue(RequireField.BILLNUMBER.getName()));
        }
        dependent.update(RequireField.QTY.getName(), qty);
        // The supply quantity starts equal to the requirement quantity.
        dependent.update(RequireField.__SUPPLY_QTY__.getName(), qty);
        dependent.update(RequireField.__ISDEPENDENT__.getName(), Boolean.TRUE);
        dependent.update(RequireField.__BOMID__.getName(), entry.getValue(BOMField.BOMID.getName()));
        dependent.update(RequireField.__PARENT_BOMID__.getName(), rData.getValue(RequireField.__BOMID__.getName()));
        dependent.update(RequireField.__CHILDNUMERATOR__.getName(), numerator);
        dependent.update(RequireField.__CHILDDENOMINATOR__.getName(), denominator);
        dependent.update(RequireField.__CHILDAMTTYPE__.getName(), entry.getValue(BOMField.CHILDAMTTYPE.getName()));
        dependent.update(RequireField.__SCRAPRATIO__.getName(), scrapRate);
        dependent.update(RequireField.__FIXSCRAP__.getName(), fixScrap);
        dependent.update(RequireField.__CHILDFIXSCRAP__.getName(), fixScrap);
        // The child is dated on the parent's start date when one exists, and on the parent's
        // requirement date otherwise.
        if (!syncDateCalcSettings(rData, dependent, entry, parentBalancePeriod.get(childIdx))) {
            doUpdateDate(rData, dependent);
        }
        requireTbl.fill(dependent);
    }

    /**
     * Dates the dependent requirement on the parent's requirement date, used when the parent has no
     * start date.
     */
    public void doUpdateDate(RequireRowData rData, RequireRowData dependent) {
        dependent.update(RequireField.DATE.getName(), rData.getValue(RequireField.DATE.getName()));
    }

    /**
     * Computes the parent's start and order dates from its requirement date and lead time.
     */
    public void calcDate(RequireRowData require, BigDecimal qty) {
        MRPUtil.calcDate(require, qty, ctx);
    }

    public boolean syncDateCalcSettings(RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        Long parentStart = parent.getValue(RequireField.__START_DATE__.getName());
        return syncDateCalcSettings(parentStart, parent, dependent, bomEntryRow, parentBalancePeriod);
    }

    /**
     * Dates the dependent requirement on parentStart; false when there is none.
     */
    public boolean syncDateCalcSettings(Long parentStart, RequireRowData parent, RequireRowData dependent, RowData bomEntryRow, Integer parentBalancePeriod) {
        // With no start date the method returns false, which makes the caller use doUpdateDate
        // instead.
        if (parentStart == null) {
            return false;
        }
        dependent.update(RequireField.DATE.getName(), parentStart);
        return true;
    }

    /**
     * Returns the BOM table row of the first BOM entry whose parent is the requirement's material, -1
     * when there is none.
     */
    public int findBOM(RequireRowData require, BigDecimal qty) {
        Object material = require.getValue(RequireField.MATERIAL.getName());
        if (material == null) {
            return -1;
        }
        // Rows come from the column index of BOM parent materials; only the first is used.
        List<Integer> rows = ctx.bomDatas().getCol(BOMField.MATERIAL.getName()).get(material);
        return rows.isEmpty() ? -1 : rows.get(0);
    }

    private boolean isMade(RequireRowData row) {
        int attr = materialAttr(row);
        // A row counts as made when its attribute is fabricated, phantom or external-process-in,
        // and is not the storage-part value.
        return !isFabricatedpart(row) && (attr == MaterialAttribute.FABRICATEDPART.getValue() || attr == MaterialAttribute.PHANTOMPART.getValue()
                || attr == MaterialAttribute.EXTERNALPROCESSINPART.getValue());
    }

    /**
     * The quantity to explode: the planned orders' total when lot sizing made them, else the net
     * quantity.
     */
    private static BigDecimal parentQty(RSMapping m) {
        BigDecimal rQty = m.getrQty() == null ? BigDecimal.ZERO : m.getrQty();
        // Lot sizing can change the amount: a net quantity of 8 covered by planned orders of 5 and
        // 5 explodes 10. An order with a null quantity counts as 0.
        if (m.getPoList() != null && !m.getPoList().isEmpty()) {
            rQty = BigDecimal.ZERO;
            for (SimplePlanOrder po : m.getPoList()) {
                rQty = rQty.add(po.getQty() == null ? BigDecimal.ZERO : po.getQty());
            }
        }
        return rQty;
    }

    private static int materialAttr(RowData row) {
        return MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
    }

    private static BigDecimal bomQty(RowData entry, BOMField field, BigDecimal defaultValue) {
        // A missing or null BOM value takes the given default, for example 1 for the numerator and
        // denominator.
        return MRPUtil.convert(entry.getValue(field.getName()), defaultValue);
    }
}
