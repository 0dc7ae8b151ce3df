/*
 * Balances MRP requirements against supplies for one calculation context. It extends the base
 * balance step with priority-ordered matching passes, a deferred cross-organisation pass and
 * safety-stock collection. cycleOccupy decides which passes run and sets their flags:
 * isNullValueMatch and the local params for cycle count and product substitution. Each pass goes
 * through cycle, which sets currentPriotiry, lets the base class drive samePeriodOccupy,
 * samePeriodOccupyRecord and modifyOccupyRecord, then reruns the shortfalls gathered in
 * unFullRequires with isCenterWarehouseCycle set. singleModifyOccupy does the per-requirement
 * supply search, sorting, period check and quantity accumulation. Stock requirements are diverted
 * into safeInvs, which executeImpl returns together with collaborates.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceNewResult;
import kd.mmc.mrp.calcnode.framework.step.result.SafeInvStatistics;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The mutable fields below are per-instance state shared across passes, so the order in which
 * cycleOccupy and cycle set and reset them matters.
 */
public class MRPMDataBalanceNewStep extends MRPMDataBalanceStep {
    private static Log logger = LogFactory.getLog(MRPMDataBalanceNewStep.class);
    /**
     * Holds LESS results whose supply organisation is an on-way transfer organisation, collected
     * during a normal pass. cycle sorts them with RequirePriorityComparator, reruns them with
     * isCenterWarehouseCycle true, then clears the list. The same list is also handed to
     * ReplaceUtil.replaceOp.
     */
    protected List<RequireRowData> unFullRequires = new ArrayList<>();
    // 是否处于跨组织循环
    protected boolean isCenterWarehouseCycle = false;

    /**
     * Safety-stock entries keyed by the requirement's supply organisation id, or its production
     * organisation when that is null. A later stock row for the same organisation replaces the
     * earlier entry.
     */
    protected HashMap<String, SafeInvStatistics> safeInvs = new HashMap<>();

    /**
     * Supply priority of the pass in progress, -1 until cycle sets it. Under RECEIVE_ADJUST,
     * singleModifyOccupy drops candidate supplies whose priority differs from it.
     */
    protected int currentPriotiry = -1;
    /**
     * 创建协同需求
     */
    @Override
    protected List<RowData[]> createCollaborateSupply(ArrayList<RequireRowData> current) {
        // Null or empty input yields a new empty list without calling the context.
        if (current == null || current.isEmpty()) {
            return new ArrayList<>();
        }
        // An explicit iterator is used so rows can be removed while walking; the caller's list is
        // changed in place.
        Iterator<RequireRowData> it = current.iterator();
        while (it.hasNext()) {
            RequireRowData requireRowData = it.next();
            if (!isCreateCollaborateBill(requireRowData)) {
                // 不生成协同单据的需求直接按缺口记录
                orderAddMapping(ctx.calcBalanceDetails(), requireRowData, new ArrayList<>(), MatchType.LESS);
                // Removed rows are already recorded as shortages with no supply, so they must not
                // reach ctx.createCollaborateSupply.
                it.remove();
            }
        }

        // Only storage-part requirements remain in the list at this point.
        return ctx.createCollaborateSupply(current);
    }

    /** 是否生成协同单据
     * */
    private boolean isCreateCollaborateBill(RequireRowData requireRowData) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // A missing material attribute falls back to OTHER, which is not STORAGEPART, so such rows
        // get no collaborate bill.
        int value = MRPUtil.convert(requireRowData.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART.getValue() == value) {
            return true;
        }
        // 非库存件不生成协同单
        return false;
    }

    @Override
    protected boolean isTransfer(RequireRowData requireData, MatchType matchType) {

        // String.valueOf turns a null org into the text "null", so two null orgs compare equal and
        // are not treated as a transfer.
        String requireOrgId = String.valueOf((Object) requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrgId = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        // 供需组织不一致看作是跨组织调拨
        boolean isTransfer = !requireOrgId.equals(supplyOrgId) && isFabricatedpart(requireData);
        // 如果是相同数据，去掉
        if (isTransfer && matchType == MatchType.EQUAL) {
            // An exactly balanced transfer requirement needs no collaborate row, so any entry with
            // the same row index is dropped from collaborates.
            collaborates.removeIf(require -> Objects.equals(require.getRowIdx(), requireData.getRowIdx()));
        }

        // Only a short (LESS) cross-organisation storage-part requirement counts as a transfer.
        return matchType == MatchType.LESS && isTransfer;
    }

    @Override
    protected boolean isFabricatedpart(RequireRowData row) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // Same test as isCreateCollaborateBill: only the STORAGEPART attribute returns true, and
        // absent values default to OTHER.
        int value = MRPUtil.convert(row.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        if (MaterialAttribute.STORAGEPART.getValue() == value) {
            return true;
        }
        // 非库存件不生成协同单
        return false;
    }

    public MRPMDataBalanceNewStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public MRPMDataBalanceNewStep(IMRPEnvProvider ctx, boolean isReplaceBalance) {
        super(ctx, isReplaceBalance);
    }

    @Override
    protected IMRPResult executeImpl() {
        // The base run fills collaborates and, through safeInvResolve, safeInvs; both are wrapped
        // only after it finishes.
        super.executeImpl();
        return new MRPDataBalanceNewResult(collaborates, safeInvs);
    }


    @Override
    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        // SURPLUS_ADJUST runs one base pass without supply priorities, then the cross-organisation
        // pass over deferred shortfalls.
        if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
            super.cycleOccupy(priorityIter, rCol);
            // 对未满足的需求进行跨组织匹配
            isCenterWarehouseCycle = true;
            // Sorting by requirement priority lets higher-priority shortfalls take
            // cross-organisation supply first.
            unFullRequires.sort(new RequirePriorityComparator());
            // A copy is passed so that clearing the deferred list right afterwards does not affect
            // the rows being processed.
            this.modifyOccupy(new ArrayList<>(unFullRequires));
            unFullRequires.clear();
            // The flag must be reset so the next pass defers shortfalls again instead of recording
            // them.
            isCenterWarehouseCycle = false;
        } else {
            // 1、遍历所有的循环优先级
            int[] prioritys = ctx.getSupplyPrioritys();
            // The iterator is drained into a list because the same requirements are walked again
            // for each priority and each matching mode.
            List<Comparable<?>> requires = new ArrayList<>();
            while (priorityIter.hasNext()) {
                // 取出需求
                requires.add(priorityIter.next());
            }
            // 获取供需配置是否开启异常供给匹配需求
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            boolean isByFlex = requireDataModel.isByFlex();
            // When this is enabled, each mode runs a second pass with isNullValueMatch true after
            // the strict pass, so strictly matching supplies are taken first.
            boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
            if (isReplaceBalance) {
                // Replacement balancing runs a single pass at priority 0 with null-value matching
                // on from the start.
                isNullValueMatch = true;
                this.cycle(0, requires, rCol);
            } else if (isByFlex) {
                boolean isRollOver = (Boolean) ctx.getCfgValue(EnvCfgItem.SUPPLY_ROLL_OVER_ENABLED);
                if (isRollOver) {
                    // Roll-over handles priorities one at a time: the normal and
                    // product-substitute passes both run for one priority before the next.
                    // Priority 0 is appended last if absent.
                    prioritys = getPrioritys(prioritys);
                    // 按优先级逐个循环
                    for (int priority : prioritys) {
                        try {
                            isNullValueMatch = false;
                            // The cycle-count param marks the normal passes; the finally block
                            // resets it to "0" even if a pass throws.
                            ctx.putLocalParam("__MRP_CYCLE_CNT__", "1");
                            cycle(priority, requires, rCol);
                            if (havNullValueMatch) {
                                isNullValueMatch = true;
                                cycle(priority, requires, rCol);
                            }
                        } finally {
                            ctx.putLocalParam("__MRP_CYCLE_CNT__", "0");
                        }
                        try {
                            // 产品替代匹配
                            isNullValueMatch = false;
                            // While this param is true, singleModifyOccupy filters storage
                            // supplies through isStorageSupplyMatch instead of sorting by
                            // priority, and skips replacement sorting.
                            ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", true);
                            cycle(priority, requires, rCol);
                            if (havNullValueMatch) {
                                // 开启异常供给匹配
                                isNullValueMatch = true;
                                cycle(priority, requires, rCol);
                            }
                        } finally {
                            // Reset so that later passes are not treated as product substitution.
                            ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", false);
                        }
                    }
                } else {
                    try {
                        isNullValueMatch = false;
                        ctx.putLocalParam("__MRP_CYCLE_CNT__", "1");
                        // Without roll-over, every priority runs in normal mode first, and only
                        // then does every priority run again in product-substitute mode.
                        flexMatch(requires, rCol, prioritys);
                        if (havNullValueMatch) {
                            isNullValueMatch = true;
                            flexMatch(requires, rCol, prioritys);
                        }
                    } finally {
                        ctx.putLocalParam("__MRP_CYCLE_CNT__", "0");
                    }
                    try {
                        // 产品替代匹配
                        isNullValueMatch = false;
                        ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", true);
                        productSubstitute(requires, rCol, prioritys);
                        if (havNullValueMatch) {
                            // 开启异常供给匹配
                            isNullValueMatch = true;
                            productSubstitute(requires, rCol, prioritys);
                        }
                    } finally {
                        ctx.putLocalParam("__MRP_PRODUCT_SUBSTITUTE__", false);
                    }
                }
            } else {
                // a、如果没有供给优先级则直接循环
                if (prioritys.length <= 0) {
                    // With no configured priorities there is one pass at priority 0, with
                    // null-value matching on from the start.
                    isNullValueMatch = true;
                    this.cycle(0, requires, rCol);
                } else {
                    isNullValueMatch = false;
                    // A strict pass runs over every priority, then a loose pass over every
                    // priority when null-value matching is configured.
                    this.cycleMatch(requires, rCol, prioritys);
                    if (havNullValueMatch) {
                        isNullValueMatch = true;
                        this.cycleMatch(requires, rCol, prioritys);
                    }
                }
            }
        }
    }

    protected void cycleMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        // b、如果有供给优先级则补一个优先级0
        // 不指定优先级的供给都在优先级0中匹配
        prioritys = getPrioritys(prioritys);
        // Priorities run in array order, so an appended 0 comes last; each one runs a full cycle,
        // including its cross-organisation pass.
        for (int priority : prioritys) {
            cycle(priority, requires, rCol);
        }
    }

    protected void flexMatch(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        // Hook for flex matching; as shown it only delegates to cycleMatch.
        cycleMatch(requires, rCol, prioritys);
    }

    protected void productSubstitute(List<Comparable<?>> requires, ColumnDatas rCol, int[] prioritys) {
        // Hook for product-substitute matching; as shown it only delegates to cycleMatch.
        cycleMatch(requires, rCol, prioritys);
    }

    private int[] getPrioritys(int[] prioritys) {
        boolean hasZero = false;
        for (int p : prioritys) {
            if (p == 0) {
                // 如果有0就直接返回
                hasZero = true;
                break;
            }
        }
        // Arrays.copyOf pads the new slot with 0, so {2, 1} becomes {2, 1, 0} and an empty array
        // becomes {0}. An array already holding 0 is returned as is.
        return hasZero ? prioritys : Arrays.copyOf(prioritys, prioritys.length + 1);
    }


    /**
     * @param priority 当前供给优先级
     * @param requires 需求队列
     * @param rCol     需求关键列
     */
    private void cycle(int priority, List<Comparable<?>> requires, ColumnDatas rCol) {
        // Set before the base pass because singleModifyOccupy reads it to keep only this
        // priority's supplies under RECEIVE_ADJUST.
        currentPriotiry = priority;
        // A fresh iterator each time lets the same list be reprocessed; rows already balanced are
        // passed over inside singleModifyOccupy.
        super.cycleOccupy(requires.iterator(), rCol);
        // From here on, shortfalls seen by modifyOccupyRecord go straight into the result instead
        // of being deferred again.
        isCenterWarehouseCycle = true;

        unFullRequires.sort(new RequirePriorityComparator());
        this.modifyOccupy(new ArrayList<>(unFullRequires));
        unFullRequires.clear();
        isCenterWarehouseCycle = false;
    }


    @Override
    protected List<RequireRowData> samePeriodOccupy(List<Integer> requireRowIdxs) {
        if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
            return super.samePeriodOccupy(requireRowIdxs);
        }
        // Outside SURPLUS_ADJUST the given rows are filtered, and only those that should still
        // take part in same-period occupation are returned.
        RequirementDataTable requireTbl = ctx.requireDatas();

        List<RequireRowData> requireRows = requireTbl.fetchRow(requireRowIdxs);

        // 2、过滤不平衡的需求，直接写入结果

        Iterator<RequireRowData> iter = requireRows.iterator();

        while (iter.hasNext()) {
            RequireRowData require = iter.next();
            // Stock requirements are moved into safeInvs by safeInvResolve and then dropped here.
            boolean bool = safeInvResolve(require, ctx.supplyDatas());
            if (!bool) {
                // 备货单
                iter.remove();
                continue;
            }
            BigDecimal qty = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            Object isMergeReq = require.getValue(RequireField.__IS_MERGE_.getName());
            // Merged requirements are kept whatever their quantity or exception number.
            if (isMergeReq == Boolean.TRUE) {
                continue;
            }
            String num = String.valueOf((Object) require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            // Non-positive quantities are dropped unless the exception number text contains "100";
            // rows kept that way also skip the exception check below. A null exception number
            // becomes "null" and is dropped.
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                if (num.contains("100")) {
                    continue;
                }
                iter.remove();
                continue;
            }
            String exp = require.getValue(RequireField.EXCEPTIONNUMBER.getName()) == null ? ""
                    : String.valueOf((Object) require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
            // 如果供需关联数据是异常(超出计划范围、超出计划期间、非来自MRP供需计划)，直接写入平衡结果，后不再参与计算
            if (!StringUtils.isEmpty(exp) && MRPUtil.hasException(exp)) {
                // Recorded as EQUAL with no supply, so the row counts as settled and takes no
                // supply in later steps.
                ctx.calcBalanceDetails().addMapping(require, new ArrayList<>(), MatchType.EQUAL);
                iter.remove();
            }
        }

        return requireRows;
    }

    /**
     * @param requireData 需求数据行
     * @param supplyTbl   供给表
     * @param detailTbl   结果表
     * @return 是否匹配
     */
    @Override
    protected boolean samePeriodOccupyRecord(RequireRowData requireData, SupplymentDataTable supplyTbl,
            DataBalanceTable detailTbl) {

        // A stock requirement reports true, the same value a balanced row gets, although nothing
        // is occupied or recorded for it.
        boolean bool = safeInvResolve(requireData, supplyTbl);
        if (!bool) {
            // 备货单
            return true;
        }
        // 1、遍历 + 预占供给行

        List<Integer> occupys = singleSamePeriodOccupy(requireData, ctx);

        // Under SURPLUS_ADJUST the mapping is written as LESS whatever was occupied. Otherwise
        // only a balanced row is recorded here, and an unbalanced one is left for the modify step.
        if ("SURPLUS_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
            // 3、添加预占关系并锁定
            detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.LESS);
        } else {
            if (requireData.isBalanced()) {
                detailTbl.addMapping(requireData, supplyTbl.fetchRow(occupys), MatchType.EQUAL);
            }
        }
        // The occupied supply rows are locked to this requirement's row index in both modes, even
        // when no mapping was written.
        supplyTbl.lock(occupys, requireData.getRowIdx());
        return requireData.isBalanced();
    }

    private boolean safeInvResolve(RequireRowData requireData, SupplymentDataTable supplyTbl) {
        // Non-stock rows, where the flag is false or missing, pass straight through.
        boolean ret = MRPUtil.convert(requireData.getValue(RequireField.ISSTOCK.getName()), Boolean.FALSE);
        if (!ret) {
            return true;
        }
        logger.warn(String.format("mrprunner-safeInvs-collect" + " row: %s", requireData));
        // A stock row carrying an exception number is not collected; it is kept only under the
        // RECORDEXCEPTIONTAG out-of-range strategy.
        if (requireData.getValue(RequireField.EXCEPTIONNUMBER.getName()) != null) {
            return ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
        }
        Object obj = requireData.getValue(RequireField.SUPPLYORGUNIT.getName());
        if (obj == null) {
            obj = requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
        }
        String type = String.valueOf((Object) requireData.getValue(RequireField.SAFEINVTYPE.getName()));
        // Safety-stock type "A" keeps the row in normal balancing without collecting it.
        if ("A".equals(type)) {
            return true;
        }
        String key = String.valueOf(obj);
        SafeInvStatistics safe = new SafeInvStatistics();
        safe.setRequireData(requireData);
        // DATE and INVALIDDATE hold epoch milliseconds as Long. A missing invalid date makes the
        // window run to the plan date.
        safe.setStart(new Date((Long) requireData.getValue(RequireField.DATE.getName())));
        Object end = requireData.getValue(RequireField.INVALIDDATE.getName());
        if (end == null) {
            safe.setEnd(ctx.getPlanDate());
        } else {
            safe.setEnd(new Date((Long) end));
        }
        // Keyed by organisation only, so a later stock row of the same organisation overwrites
        // this entry. Returning false makes the callers drop or skip the row.
        safeInvs.put(key, safe);
        return false;
    }

    /**
     * @param requireData 需求数据
     * @param detailTbl   结果表
     */
    @Override
    protected void modifyOccupyRecord(RequireRowData requireData, DataBalanceTable detailTbl) {

        List<RowData> occupyData = new ArrayList<>();

        // A null match type means nothing is recorded here. That happens when there was no
        // positive open quantity, the row was already balanced, or it was a replacement
        // requirement that singleModifyOccupy recorded itself.
        MatchType matchType = singleModifyOccupy(isCenterWarehouseCycle, requireData, ctx, occupyData);

        String requireProductOrgUnitID = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));

        if (matchType != null) {
            // Only on-way transfer organisations defer shortfalls. A LESS result in a normal pass
            // waits for the cross-organisation pass, and inside that pass it is recorded as a
            // shortage.
            if (isCenterTrans(ctx, requireProductOrgUnitID)) {
                if (matchType == MatchType.LESS) {
                    if (!isCenterWarehouseCycle) {
                        // 保存不满足的需求，为了跨组织进行匹配
                        unFullRequires.add(requireData);
                    } else {
                        // 跨组织循环中直接添加结果
                        addMapping(detailTbl, requireData, occupyData, matchType);
                    }
                } else {
                    addMapping(detailTbl, requireData, occupyData, matchType);
                }
            } else {
                addMapping(detailTbl, requireData, occupyData, matchType);
            }
        }
    }

    public List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
        return DataBalanceUtil.singleSamePeriodOccupy(requireData, ctx);
    }

    /**
     * @param isCenterWarehouseCycle 跨组织
     * @param requireData            需求
     * @param ctx                    上下文
     * @param occupyData             占用的供给
     * @return 平衡状态
     */
    public MatchType singleModifyOccupy(boolean isCenterWarehouseCycle, RequireRowData requireData, IMRPEnvProvider ctx, List<RowData> occupyData) {
        int planOutLook = ctx.getPlanOutLook();

        MRPWorkCalendarManager wcm = ctx.dateManager();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // 参数
        /*
         * 可提前天数、可延后天数：决定供给期间可匹配需求期间的范围
         * 供给接收容忍、供给发货容忍：用于生成调整建议
         * */

        AdjustParameter adjustParameter = DataBalanceUtil.getAdjustParameter(ctx, requireData);
        int advanceAdjust = adjustParameter.getAdvanceAdjust();
        int delayAdjust = adjustParameter.getDelayAdjust();
        int tolerOfDelay = adjustParameter.getTolerOfDelay();
        int tolerOfForward = adjustParameter.getTolerOfForward();

        // The remaining quantity left by an earlier pass takes precedence over the original QTY,
        // so later passes only cover what is still open.
        BigDecimal rQty = requireData.getNewQrequireQty();

        if (rQty == null) {
            rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        }

        // 不满足需求一定是正数
        if (rQty.compareTo(BigDecimal.ZERO) > 0 && !requireData.isBalanced()) {
            // 需求日期用于转化期间，与供给期间对比
            Date requireDate = new Date((Long) requireData.getValue(RequireField.DATE.getName()));
            String requireProductOrgUnitID = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            String requireOrgUnitID = String.valueOf((Object) requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));

            // 用于获取 需求日历对象
            OrgBasedCalendarModel rOcm = wcm.get(requireProductOrgUnitID, requireOrgUnitID);
            // 计划期间加上展望期
            int periodAdjust = wcm.getPlanDatePeriod(requireProductOrgUnitID, requireOrgUnitID) + planOutLook;
            // Periods are work-day sequence numbers in the calendar for the pair of supply and
            // production organisations.
            int requirePeriod = rOcm.getWorkDaySeq(requireDate);
            // 需求期间如果大于计划期间,跳过所有的逻辑
            if (requirePeriod > periodAdjust) {
                // Beyond the plan period plus outlook, no search is done; the result is LESS with
                // whatever was occupied earlier.
                occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
                return MatchType.LESS;
            }
            String json = (String) requireData.getValue(RequireField.__REPLACE_STRUCT__.getName());
            // A replacement structure exists only when the row carries serialized replace data.
            ReplaceStruct replaceStruct = json == null ? null : SerializableUtils.fromSerializedString(json, ReplaceStruct.class);

            if (isReplaceBalance) {
                // In replacement balancing the parameter is recomputed from the organisation's
                // on-way transfer flag; the field of the same name is left unchanged.
                isCenterWarehouseCycle = isCenterTrans(ctx, requireProductOrgUnitID);
            }

            List<Integer> supplys = findSupplys(isCenterWarehouseCycle, requireData, ctx);
            // 是否处于产品替代匹配阶段
            Boolean isProSubstitute = ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__") == null ? false : (Boolean) ctx.getLocalParams("__MRP_PRODUCT_SUBSTITUTE__");

            boolean isReplaceRequire = ctx.isReplace() && replaceStruct != null;

            PlanModel planModel = ctx.getService(PlanModel.class);
            boolean isReserve = planModel.isReserve();

            Long reqBillId = MRPUtil.convert(requireData.getValue(RequireField.BILLID.getName()), 0L);
            Long reqBillEntryId = MRPUtil.convert(requireData.getValue(RequireField.BILLENTRYID.getName()), 0L);

            if (reqBillEntryId == 0) {
                // An entry id of 0 falls back to the bill id, so for bill 100 without an entry the
                // reserve lookup key is "100-100".
                reqBillEntryId = reqBillId;
            }

            Integer row = ctx.supplyDatas().getR2Row().get(reqBillId.toString() + '-' + reqBillEntryId);
            // Reservation applies only when the plan reserves and the supply table maps this bill
            // key to a row.
            isReserve = isReserve && row != null;

            // With no candidate, no replacement and no reservation, the requirement stays short,
            // keeping its earlier occupations.
            if (supplys.isEmpty() && !isReplaceRequire && !isReserve) {
                occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
                return MatchType.LESS;
            }
            Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
            if (strategy == null) {
                // The plan strategy falls back to the default strategy; if both are null, null is
                // passed to sortByPriority.
                strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
            }
            Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
            // In fast search mode, candidates keep the order returned by findSupplys.
            if (!isFastEnable) {
                if (!isProSubstitute) {
                    supplys = ctx.sortByPriority(supplyTbl, requireProductOrgUnitID, supplys, strategy == null ? null : String.valueOf(strategy), isCenterWarehouseCycle);
                } else {
                    // 产品替代时过滤不匹配的库存供给
                    ResDataModelCollection resDataModelCollection = ctx.getService(ResDataModelCollection.class);
                    CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
                    // In the product-substitute phase, a storage supply is kept only if
                    // isStorageSupplyMatch accepts it against the inventory balance row reloaded
                    // by its bill id. Non-storage supplies are kept without a check.
                    Iterator<Integer> ites = supplys.listIterator();
                    while (ites.hasNext()) {
                        int next = ites.next();
                        RowData supplyData = supplyTbl.fetchRow(next);
                        SupplyStruct struct = (SupplyStruct) planModel.getPriorityRelations().get(requireProductOrgUnitID);
                        Boolean isStorageSupply = MRPUtil.convert(supplyData.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
                        if (isStorageSupply) {
                            DynamicObject invacc = cacheDatas.reloadDataById(
                                "im_inv_realbalance",
                                supplyData.getValue(SupplyField.BILLID.getName()));
                            if (!resDataModelCollection.isStorageSupplyMatch(supplyTbl, struct, invacc, supplyData.getValues(), isCenterWarehouseCycle, planModel, next, new ArrayList<>())) {
                                ites.remove();
                            }
                        }
                    }
                }
            }

            // RECEIVE_ADJUST orders candidates with SupplySortComparator unless fast or substitute
            // mode is on, then reorders them by reservation through sortSupplyByReserve.
            if ("RECEIVE_ADJUST".equals(ctx.getCfgValue(EnvCfgItem.MRP_BALANCE_TYPE))) {
                if (!isFastEnable && !isProSubstitute) {
                    supplys.sort(new SupplySortComparator(ctx));
                }
                supplys = supplyTbl.sortSupplyByReserve(ctx, supplys, requireData);
                if (!isReplaceBalance) {
                    // 只保留预留供给、无优先级供给和当前优先级的供给
                    Iterator<Integer> iter = supplys.iterator();
                    // Reserved supplies and supplies with a null priority survive the filter; a
                    // null priority is only logged.
                    while (iter.hasNext()) {
                        Integer rowIdx = iter.next();
                        Integer priority = (Integer) supplyTbl.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), rowIdx);
                        if (priority == null) {
                            logger.warn(String.format("mrprunner-emtpy-priority-supply-data: %s", supplyTbl.fetchRow(rowIdx)));
                        }
                        Boolean isReserveSup = MRPUtil.convert(supplyTbl.getValue(SupplyField._IS_RESERVE_SUPPLY_.getName(), rowIdx), Boolean.FALSE);
                        if (isReserveSup != null && isReserveSup) {
                            continue;
                        }
                        // The Integer priority is unboxed here, so values are compared
                        // numerically.
                        if (priority != null && priority != currentPriotiry) {
                            // 删除其他优先级的供给
                            iter.remove();
                        }
                    }
                }
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                if (ctx.isReplace()) {
                    logger.warn(String.format("ctxid: %s, mrprunner-replaceUtil-replaceOp, replaceStruct: %s", ctx.getMRPContextId(), replaceStruct));
                }
            }
            if (isReplaceRequire && !isProSubstitute) {
                // Replacement sorting is skipped during product substitution.
                supplys = ReplaceUtil.sortByReplace(supplyTbl, supplys, replaceStruct);
            }
            // Water-level requirements never try the surplus adjustment below; an overshooting
            // supply is simply occupied.
            boolean is_inv_water_level = MRPUtil.convert(requireData.getValue(RequireField.IS_INV_WATER_LEVEL.getName()), Boolean.FALSE);
            List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
            BigDecimal sumSQty = BigDecimal.ZERO;
            boolean isSurplus = false;
            // Supplies are taken in sorted order until their running total reaches the open
            // quantity. Replacement requirements never stop early and occupy every supply that
            // passes the checks.
            for (int idx = 0; idx < supplyDatas.size(); idx++) {
                RowData supply = supplyDatas.get(idx);
                // Temporary safety-stock rows, supplies with an exception number and supplies
                // already occupied are skipped.
                if ("tmp_safe_inv".equals(supply.getValue(SupplyField.BILL_ENTITY.getName()))) {
                    continue;
                }
                if (supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
                    continue;
                }
                if (MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), Boolean.FALSE)) {
                    continue;
                }

                String supplyProductOrgUnitID = String.valueOf((Object) supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));

                String requireOrgID = String.valueOf((Object) requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
                HashSet<String> reqOrgs = ctx.getRequirorgs();
                // 供需组织都不在需求组织范围内时，按需求的供给组织处理
                if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireOrgID)) {
                    // When neither organisation is in the context's requirement-org set, the
                    // requirement's supply organisation selects the calendar.
                    supplyProductOrgUnitID = String.valueOf((Object) requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
                }

                OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireOrgID);
                int period = sOcm.getWorkDaySeq(requireDate);
                // Window example: period 10 with advanceAdjust 2 and delayAdjust 1 accepts supply
                // periods 9 to 12.
                int advancePeriodAdjust = period + advanceAdjust;
                int delayPeriodAdjust = period - delayAdjust;
                // requirePeriod is recomputed in the supply-side calendar, and this value is what
                // the adjust suggestion receives.
                requirePeriod = sOcm.getWorkDaySeq(requireDate);
                int supplyPeriod;
                Date supplyDate = new Date((Long) supply.getValue(SupplyField.DATE.getName()));

                int isStorageData = MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), 0);
                if (isStorageData != 0) {
                    // A storage supply without a deal time is treated as available in the
                    // requirement's own period.
                    supplyPeriod = requirePeriod;
                    BigDecimal dt = MRPUtil.toBigDecimal(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
                    // 库存供给有处理提前期时按提前期计算供给期间
                    if (dt != null) {
                        // 物料取整提前期
                        int n = dt.setScale(0, RoundingMode.CEILING).intValue();
                        // 提前期在库存日历转换为期间计算
                        supplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
                        // 累积提前期后当前的时间
                        supply.update(SupplyField.DATE.getName(), MRPUtil.normalize(new Date()).getTime() + n * 86400000L);
                        // Example: a deal time of 1.2 rounds up to 2, and the supply's DATE
                        // becomes midnight today plus 2 * 86400000 ms. This update is written
                        // before the check, so it stays even when the supply is skipped because
                        // the requirement's period is earlier.
                        if (requirePeriod < supplyPeriod) {
                            String mid = String.valueOf((Object) supply.getValue(SupplyField.MATERIAL.getName()));
                            logger.warn(String.format(
                                "ctxid: %s, mrprunner-adjust-requirePeriod<supplyPeriod-continue mid: %s, requirePeriod: %s, supplyPeriod: %s, dt: %s",
                                ctx.getMRPContextId(), mid, requirePeriod, supplyPeriod, dt));
                            continue;
                        }
                        // 按照正常处理平衡
                        supplyPeriod = requirePeriod;
                    }
                } else {
                    supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
                }
                // 期间匹配
                if (supplyPeriod > advancePeriodAdjust || supplyPeriod < delayPeriodAdjust) {
                    // Supplies outside the advance and delay window are ignored for this
                    // requirement.
                    continue;
                }
                // 按容忍天数获取调整建议
                AdjustSuggestTable suggestTable = DataBalanceUtil.getAdjustSuggestTable(ctx, requireData, supply, requirePeriod, supplyPeriod, tolerOfDelay, tolerOfForward, rOcm);

                // A null suggestion table from the tolerance check also rejects the supply.
                if (suggestTable == null) {
                    continue;
                }

                BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
                sumSQty = sumSQty.add(sQty);
                // balance compares the open quantity with the running total: zero or below means
                // the supplies taken so far cover it.
                int balance = rQty.compareTo(sumSQty);
                if (balance <= 0 && !isReplaceRequire) {
                    isSurplus = true;
                    if (balance == 0) {
                        // Exact cover: record the adjust suggestion, occupy this supply and stop.
                        DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
                        requireData.getOccupys().add(supplys.get(idx));
                        break;
                    }
                    // 如果供给过多，则计算多出来的供给数量
                    BigDecimal unUsedQty = sumSQty.subtract(rQty);
                    // 根据日期找最合适的供给单据进行二次调整
                    int idx2 = -1;
                    if (!is_inv_water_level) {
                        // Example: open quantity 100 with supplies 60 then 70 gives a total of 130
                        // and unUsedQty 30. surplusDataBalance may return another supply index,
                        // which is then occupied in place of this one.
                        idx2 = DataBalanceUtil.surplusDataBalance(ctx, supply, suggestTable, supplyTbl, unUsedQty);
                    }
                    if (idx2 >= 0) {
                        requireData.getOccupys().add(idx2);
                        break;
                    } else {
                        // 如果入库调整失败了
                        requireData.getOccupys().add(supplys.get(idx));
                        break;
                    }
                }
                // 供给不足时继续累加占用
                DataBalanceUtil.lessOrEqualsDataBalance(ctx, supply, suggestTable);
                // Still short: record the adjust suggestion, occupy this supply and continue with
                // the next one.
                requireData.getOccupys().add(supplys.get(idx));

            }

            MatchType matchType = null;
            if (isReplaceRequire) {
                // Replacement requirements are settled by replaceOp, and each row it returns is
                // recorded here. matchType stays null, so modifyOccupyRecord records nothing more.
                List<RequireRowData> result = ReplaceUtil.replaceOp(unFullRequires, supplyTbl, requireData, ctx);
                for (RequireRowData newData : result) {
                    addMapping(ctx.calcBalanceDetails(), newData, supplyTbl.fetchRow(newData.getOccupys(), true),
                        newData.isBalanced() ? MatchType.EQUAL : MatchType.LESS);
                }
            } else {
                occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
                if (!isSurplus) {
                    // Example: open quantity 100 with 60 occupied leaves 40 as the open quantity
                    // for the next pass.
                    requireData.setNewQrequireQty(rQty.subtract(sumSQty));
                    matchType = MatchType.LESS;
                } else {
                    matchType = MatchType.EQUAL;
                }
                // Locking ties every occupied supply to this requirement's row index.
                supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
            }

            return matchType;
        }
        return null;
    }

    protected List<Integer> findSupplys(boolean isCenterWarehouseCycle, RowData requireData, IMRPEnvProvider ctx) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean havNullValueMatch = requireDataModel.r2sHavSNullValueMatch();
        // Null-value matching is used only when both the configuration and the current pass flag
        // allow it.
        return DataMatchUtils.findSupplysUtil(isCenterWarehouseCycle, requireData, ctx, havNullValueMatch && isNullValueMatch);
    }


    private boolean isCenterTrans(IMRPEnvProvider ctx, String requireOrgId) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        // True when the plan marks this organisation for on-way transfer; modifyOccupyRecord uses
        // this to decide whether shortfalls are deferred.
        return planModel.isOnWayTransfer(requireOrgId);
    }
}
