package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Applies the plan's merge rule to the requirement rows: of the rows with equal material and values
 * in the rule's group columns, the earliest takes their summed quantity, which is then split into
 * batches; the others stay as rows merged into it, at 0.
 */
public class MRPMergeRule extends AbstractMRPSubStep {

    public MRPMergeRule(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected IMRPResult executeImpl() {
        requireDataMerge();
        this.dataAmount = ctx.requireDatas().size();
        return null;
    }

    @Override
    public String getDesc() {
        return Tips.getApplyMergeRule();
    }

    /**
     * Merges once per balance, before any row is locked: a later pass would lose the locks when the
     * table is refilled. Rows without material or production org, with an exception, or of stock
     * pass through unchanged.
     */
    protected void requireDataMerge() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        Long ruleId = MRPUtil.convert(planModel.getPlanDataByParam("mergeRuleId", 0L), 0L);
        RequirementDataTable requireTbl = ctx.requireDatas();
        if (ruleId == 0L || requireTbl.size() == 0 || !requireTbl.noLock()) {
            return;
        }
        Map<String, Integer> colIdx = requireTbl.getColIdx();
        List<Object[]> resultDatas = new ArrayList<>();
        List<Object[]> datas = new ArrayList<>();
        for (Object[] row : requireTbl.getSrcDatas().getDatas()) {
            if (!isSkipped(row, colIdx)) {
                datas.add(row);
            }
        }
        MergeDataTable mergeDataTable = ctx.createMergeTable(String.valueOf(ruleId));
        Long[] reqDateSortArray = new Long[datas.size() + 1];
        int cnt = getReqDateSortArray(datas, reqDateSortArray);
        Map<String, Object[]> newDataMap = new LinkedHashMap<>();
        requireDataMergeByGroupAttr(datas, mergeDataTable, newDataMap, reqDateSortArray, cnt, resultDatas);
        requireDataMergeBySplitBatch(newDataMap, mergeDataTable.getSplitBatch(), resultDatas);
        fillAllData(resultDatas, new HashMap<>(0));
    }

    /**
     * Writes the bill of the row kept by a merge onto the merged row, so its detail points to it.
     */
    protected void saveMergeBillNum(Object[] k, Object[] v) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        v[colIdx.get(RequireField.__MERGE_REQBILL_NUM_.getName())] = value(k, colIdx, RequireField.BILLNUMBER.getName());
        v[colIdx.get(RequireField.__MERGE_REQBILL_ID_.getName())] = value(k, colIdx, RequireField.BILLID.getName());
        v[colIdx.get(RequireField.__MERGE_REQBILL_ENTRYID_.getName())] = value(k, colIdx, RequireField.BILLENTRYID.getName());
        v[colIdx.get(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName())] = value(k, colIdx, RequireField.BILLENTRYSEQ.getName());
    }

    /**
     * Fills the array with the distinct requirement dates of the rows, ascending, and returns their
     * count.
     */
    protected int getReqDateSortArray(List<Object[]> datas, Long[] reqDateSortArray) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        TreeSet<Long> dates = new TreeSet<>();
        for (Object[] row : datas) {
            Long date = date(row, colIdx);
            if (date != null) {
                dates.add(date);
            }
        }
        int i = 0;
        for (Long date : dates) {
            reqDateSortArray[i++] = date;
        }
        return i;
    }

    /**
     * Walks the rows by ascending date (the first idx dates of the array; undated rows pass
     * unchanged). The first row of each group of equal material and group-column values is kept, as a copy, in
     * newDataMap and receives the quantity of the later ones; each later row stays in the result as
     * a merged row that points to the kept row, its quantity moved to __MERGE_REQQTY_.
     */
    protected void requireDataMergeByGroupAttr(List<Object[]> datas, MergeDataTable mergeDataTable, Map<String, Object[]> newDataMap, Long[] reqDateSortArray,
            int idx, List<Object[]> resultDatas) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        int qtyIdx = colIdx.get(RequireField.QTY.getName());
        int srcQtyIdx = colIdx.get(RequireField.__MERGE_REQQTY_.getName());
        Map<Long, List<Object[]>> byDate = new HashMap<>();
        for (Object[] row : datas) {
            Long date = date(row, colIdx);
            if (date == null) {
                resultDatas.add(row);
            } else {
                byDate.computeIfAbsent(date, d -> new ArrayList<>()).add(row);
            }
        }
        for (int i = 0; i < idx; i++) {
            for (Object[] row : byDate.get(reqDateSortArray[i])) {
                StringBuilder key = new StringBuilder().append(value(row, colIdx, RequireField.MATERIAL.getName())).append('\u0001');
                for (String attr : mergeDataTable.getGroupAttrs()) {
                    key.append(value(row, colIdx, attr)).append('\u0001');
                }
                Object[] copy = Arrays.copyOf(row, Math.max(row.length, colIdx.size()));
                BigDecimal qty = MRPUtil.convert(copy[qtyIdx], BigDecimal.ZERO);
                copy[srcQtyIdx] = qty;
                Object[] kept = newDataMap.get(key.toString());
                if (kept == null) {
                    newDataMap.put(key.toString(), copy);
                    continue;
                }
                kept[qtyIdx] = MRPUtil.convert(kept[qtyIdx], BigDecimal.ZERO).add(qty);
                copy[colIdx.get(RequireField.__IS_MERGE_.getName())] = Boolean.TRUE;
                copy[qtyIdx] = BigDecimal.ZERO;
                saveMergeBillNum(kept, copy);
                resultDatas.add(copy);
            }
        }
    }

    /**
     * Adds each kept row to the result, split into rows of at most splitBatch when it is positive.
     */
    protected void requireDataMergeBySplitBatch(Map<String, Object[]> newDataMap, BigDecimal splitBatch, List<Object[]> resultDatas) {
        Map<String, Integer> colIdx = ctx.requireDatas().getColIdx();
        int qtyIdx = colIdx.get(RequireField.QTY.getName());
        for (Object[] row : newDataMap.values()) {
            BigDecimal rest = MRPUtil.convert(row[qtyIdx], BigDecimal.ZERO);
            do {
                BigDecimal qty = splitBatch != null && splitBatch.signum() > 0 && rest.compareTo(splitBatch) > 0 ? splitBatch : rest;
                Object[] part = row.clone();
                part[qtyIdx] = qty;
                resultDatas.add(part);
                rest = rest.subtract(qty);
            } while (rest.signum() > 0);
        }
    }

    /**
     * Replaces the rows of the requirement table by the rows no merge takes (kept as they are),
     * then allDatas and mergeDatas, rebuilding its indexes.
     */
    protected void fillAllData(List<Object[]> allDatas, Map<String, Object[]> mergeDatas) {
        RequirementDataTable requireTbl = ctx.requireDatas();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : requireTbl.getSrcDatas().getDatas()) {
            if (isSkipped(row, requireTbl.getColIdx())) {
                rows.add(row);
            }
        }
        rows.addAll(allDatas);
        rows.addAll(mergeDatas.values());
        requireTbl.clear();
        for (Object[] row : rows) {
            requireTbl.fill(new RequireRowData(null, -1, requireTbl.getColIdx(), row));
        }
    }

    /**
     * Rows without material or production org, with an exception, or of stock are not merged.
     */
    private static boolean isSkipped(Object[] row, Map<String, Integer> colIdx) {
        Object material = value(row, colIdx, RequireField.MATERIAL.getName());
        Object org = value(row, colIdx, RequireField.PRODUCTIONORGUNIT.getName());
        return material == null || "0".equals(String.valueOf(material)) || org == null || String.valueOf(org).trim().isEmpty()
                || MRPUtil.hasException(MRPUtil.convert(value(row, colIdx, RequireField.EXCEPTIONNUMBER.getName()), ""))
                || MRPUtil.convert(value(row, colIdx, RequireField.ISSTOCK.getName()), Boolean.FALSE);
    }

    private static Long date(Object[] row, Map<String, Integer> colIdx) {
        Object date = value(row, colIdx, RequireField.DATE.getName());
        return date == null ? null : MRPUtil.convert(date, 0L);
    }

    private static Object value(Object[] row, Map<String, Integer> colIdx, String field) {
        Integer i = colIdx.get(field);
        return i == null || i >= row.length ? null : row[i];
    }
}
