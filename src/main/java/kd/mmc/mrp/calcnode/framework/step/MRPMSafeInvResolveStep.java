/*
 * Pulls forward ordinary requirements so that each type "B" safety-stock row is covered during its
 * valid period. Safety-stock rows are gathered from the shared requirement table into a map
 * ordered by date and handled in ascending order. For each one, same-material non-stock
 * requirements dated after the period start are moved to the start date until the safety quantity
 * is used up, and rows that are only partly needed are split. A map keyed by each requirement's
 * original date records how much was advanced, so later days and later safety periods can count
 * stock that earlier moves already consumed.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 安全库存需求提拉
 * 安全库存自身的消耗，不参与提拉
 */
public class MRPMSafeInvResolveStep extends AbstractMRPSubStep {

    // 中间生效需求表
    private RequirementDataTable requireTbl;
    private static final Log logger = LogFactory.getLog(MRPMSafeInvResolveStep.class);

    public MRPMSafeInvResolveStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("安全库存需求提拉", "MRPMSafeInvResolveStep_0", "mmc-mrp-mservice-calcnode");
    }

    /**
     * Runs in one pass over the table returned by ctx.requireDatas() and always returns null; all
     * results are written back into that table.
     */
    @Override
    protected IMRPResult executeImpl() {
        // 获得需求数据
        requireTbl = this.ctx.requireDatas();
        // The size is read once, so rows appended later by the split (fill) are never scanned as
        // safety-stock candidates.
        int size = this.ctx.requireDatas().size();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-safeInv-resolve :ctxid: %s, runLog: %s", ctx.getMRPContextId(), ctx.getRunLogNumber()));
        }
        // 提取安全库存
        TreeMap<Long, RequireRowData> safeInvs = new TreeMap<>();
        // Only rows whose ISSTOCK value converts to true are collected; a missing value counts as
        // false.
        for (int i = 0; i < size; i++) {
            boolean ret = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), i), Boolean.FALSE);
            if (ret) {
                RequireRowData row = requireTbl.fetchRow(i);
                Long date = (Long) row.getValue(DefaultField.RequireField.DATE.getName());
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, requireDate: %s", ctx.getMRPContextId(),
                            ctx.getRunLogNumber(), row.getValue(DefaultField.RequireField.MATERIAL.getName()), new Date(date)));
                }
                // Keyed by date, so a second safety row on the same date replaces the first.
                safeInvs.put(date, row);
            }
        }
        // Reversing the descending key set gives ascending dates, so earlier safety periods are
        // handled first.
        Iterator<Long> safeDateIter = safeInvs.descendingKeySet().descendingIterator();
        // Maps an original requirement date to the quantity already advanced from that date; on
        // that day the advanced amount is consumed and must be covered again.
        HashMap<Long, BigDecimal> requireAdjust = new HashMap<>();
        // Quantity of the previous type "B" safety period, carried forward so overlapping periods
        // do not pull the same demand twice.
        BigDecimal lastSafeQty = BigDecimal.ZERO;
        Long lastEnd = null;
        while (safeDateIter.hasNext()) {
            Long date = safeDateIter.next();
            RequireRowData requireData = safeInvs.get(date);
            BigDecimal safeRequire = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
            String type = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.SAFEINVTYPE.getName()));
            // Only type "B" is resolved; type "C" and any other value leave the rows unchanged.
            if ("B".equals(type)) {
                // Periods that began before the plan date are clipped to start at the plan date.
                Long start = Math.max(date, ctx.getPlanDate().getTime());
                ColumnDatas rCol = requireTbl.getCol(DefaultField.RequireField.DATE.getName());
                // 失效日期应大于等于计划日期
                Long end = (Long) requireData.getValue(DefaultField.RequireField.INVALIDDATE.getName());
                // The horizon is the plan date plus planOutLook days; the long literal keeps the
                // millisecond product in long arithmetic.
                Long outlook = ctx.getPlanDate().getTime() + ctx.getPlanOutLook() * 1000L * 60 * 60 * 24;
                end = Math.min(end, outlook);
                /**
                 * 1.如果上一个安全期间的最后一天在本次安全期间中，则跳至最后一天的需求
                 */
                Long requireDate = start + 1000 * 60 * 60 * 24;
                String mId = String.valueOf((Object) requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
                /**
                 * 2.计划开始日期>本次安全期间，跳过
                 */
                if (ctx.getPlanDate().getTime() > end) {
                    // lastSafeQty and lastEnd stay unchanged, so the next period is compared with
                    // the last period that was actually processed.
                    continue;
                }
                if (lastEnd != null) {
                    // Advanced amounts whose original dates fall on or before the new start have
                    // already been consumed, so they are released from the carried quantity.
                    while (lastEnd <= start) {
                        BigDecimal consume = requireAdjust.remove(lastEnd);
                        if (consume != null) {
                            lastSafeQty = lastSafeQty.subtract(consume);
                        }
                        lastEnd += 1000 * 60 * 60 * 24;
                    }
                    // Example: a new quantity of 100 with 80 still carried leaves 20 to pull. If
                    // the result is zero or less, pending advances are consumed day by day to find
                    // where stock runs short again.
                    safeRequire = safeRequire.subtract(lastSafeQty);
                    while (safeRequire.compareTo(BigDecimal.ZERO) <= 0 && (!requireAdjust.isEmpty()) && lastEnd <= outlook) {
                        BigDecimal consume = requireAdjust.remove(lastEnd);
                        if (consume != null) {
                            safeRequire = safeRequire.add(consume);
                        }
                        lastEnd += 1000 * 60 * 60 * 24;
                    }
                    if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                        // 不需要继续提前
                        continue;
                    }
                    // Pulling resumes one day before the first day not yet scanned, which is where
                    // the carried stock runs out.
                    start = lastEnd - 1000 * 60 * 60 * 24;
                    requireDate = lastEnd;
                    if (start > end) {
                        continue;
                    }
                }
                /**
                 * 从requireDate到outlook，同物料的非安全库存需求提前到start，提前量记入requireAdjust
                 */
                outLoop:
                while (requireDate <= outlook) {
                    // 日期不同的不考虑
                    List<Integer> rows = rCol.get(requireDate);
                    // Days with no requirement rows are skipped, and the day counter moves on.
                    if (rows.isEmpty()) {
                        requireDate += 1000 * 60 * 60 * 24;
                        continue;
                    }
                    BigDecimal adv = BigDecimal.ZERO;
                    for (Integer idx : rows) {
                        // Once the safety quantity is covered, the remaining rows on this date
                        // keep their dates.
                        if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                            // Covered: the other rows of this date stay where they are.
                            break;
                        }
                        String m = String.valueOf(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), idx));
                        if (!mId.equals(m)) {
                            // 物料不同不考虑
                            continue;
                        }
                        if (MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.ISSTOCK.getName(), idx), Boolean.FALSE)) {
                            // 不可以考虑安全库存本身作为需求
                            continue;
                        }
                        BigDecimal rQty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), idx), BigDecimal.ZERO);
                        // Example: with 100 still needed, a row of 60 moves whole and leaves 40. A
                        // following row of 70 is split: 40 moves and 30 stays on the original
                        // date.
                        if (safeRequire.compareTo(rQty) >= 0) {
                            adv = adv.add(rQty);
                            safeRequire = safeRequire.subtract(rQty);
                        } else {
                            // 拆分行，原行保留提前的数量，剩余数量拆分为新行
                            RequireRowData rData = requireTbl.fetchRow(idx);
                            // The clone keeps every field of the original row, including its date,
                            // so the remainder stays on the original day.
                            RequireRowData split = rData.clone();
                            rData.update(DefaultField.RequireField.QTY.getName(), safeRequire);
                            split.update(DefaultField.RequireField.QTY.getName(), rQty.subtract(safeRequire));
                            // The split row is appended after the scanned range, so this pass does
                            // not look at it again.
                            this.requireTbl.fill(split);
                            adv = adv.add(safeRequire);
                            safeRequire = BigDecimal.ZERO;
                        }
                        // 修正原该行前置
                        adjustRequire(idx, start);
                    }

                    // Adds to any earlier advance from this date, such as one made by a previous
                    // safety period.
                    BigDecimal preAdv = requireAdjust.get(requireDate);
                    if (preAdv != null) {
                        adv = adv.add(preAdv);
                    }
                    requireAdjust.put(requireDate, adv);
                    if (safeRequire.compareTo(BigDecimal.ZERO) <= 0) {
                        // 设置提前量，考虑下一个需求点
                        while (true) {
                            // After coverage, the next day is checked: if demand moved off that
                            // day is consumed there, that amount must be pulled again from later
                            // days.
                            start += 1000 * 60 * 60 * 24;
                            if (start > end) {
                                safeRequire = BigDecimal.ZERO;
                                break outLoop;
                            } else {
                                // A null result means nothing was advanced from this day, so the
                                // search moves on to the next day.
                                safeRequire = requireAdjust.remove(start);
                                if (safeRequire != null) {
                                    // When the day being refilled is the day being scanned,
                                    // scanning moves one day past it so the moved rows are not
                                    // taken up again.
                                    if (start.longValue() == requireDate.longValue()) {
                                        requireDate += 1000 * 60 * 60 * 24;
                                    }
                                }
                            }
                            // The search ends when an amount to refill is found or no advances are
                            // pending.
                            if (safeRequire != null || requireAdjust.isEmpty()) {
                                break;
                            }
                        }
                    } else {
                        // 安全库存未满足，继续提前
                        requireDate += 1000 * 60 * 60 * 24;
                    }
                }
                // 记录本次安全期间的数量和结束日期
                lastSafeQty = MRPUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.QTY.getName()));
                // The day after the period end is where the next period starts releasing this
                // period's advances.
                lastEnd = end + 1000 * 60 * 60 * 24;
            } else if ("C".equals(type)) {

            }
        }
        return null;
    }

    /**
     * Moves one row's date to the safety period start and records why by appending the message and
     * the exception number "94" to the row's existing values.
     */
    private void adjustRequire(int idx, long start) {
        RequireRowData rowData = requireTbl.fetchRow(idx);
        Long oldDate = (Long) rowData.getValue(DefaultField.RequireField.DATE.getName());
        Object mid = rowData.getValue(DefaultField.RequireField.MATERIAL.getName());
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-safeInv-data :ctxid: %s, runLog: %s, mid: %s, oldDate: %s, newDate: %s", ctx.getMRPContextId(),
                    ctx.getRunLogNumber(), mid, new Date(oldDate), new Date(start)));
        }
        // Only the date is changed here; the quantity, which may be reduced by a split, is set by
        // the caller beforehand.
        requireTbl.updateValue(DefaultField.RequireField.DATE.getName(), idx, start);
        String msg = MRPUtil.appendExceptionMsg(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx),
                ResManager.loadKDString("需求日期因为安全库存提前。",
                        "MRPMSafeInvResolveStep_1", "mmc-mrp-mservice-calcnode"));
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), idx, msg);
        String num = MRPUtil.appendExceptionNumber(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx), "94");
        requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), idx, num);
    }
}
