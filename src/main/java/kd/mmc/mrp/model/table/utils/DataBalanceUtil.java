package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Occupation of supplies by requirements for the balance steps. A requirement takes supplies in
 * date order until its quantity is covered; a supply it needs only in part is split: the part it
 * takes becomes a new supply row, the original row keeps the rest for later requirements. So the
 * quantity of every occupied supply row is what its requirement uses, and the net requirement is
 * __SUPPLY_QTY__ (the requirement's quantity) minus the quantities of its supplies.
 */
public class DataBalanceUtil {

    /** Periods so wide that the default balance takes supplies of any date, as the older step does. */
    private static final int ANY_PERIOD = 100000;

    private static final AdjustParameter DEFAULT_ADJUST = new AdjustParameter(ANY_PERIOD, ANY_PERIOD, 0, 0);

    /**
     * Takes the supplies dated on or before the requirement (stock always) and returns their rows,
     * also added to the requirement's occupations; the requirement is balanced when covered. Records
     * its quantity and date as __SUPPLY_QTY__ and __ORIGIN_DEMAND_DATE__ (the period merge of quota parts reads it),
     * and locks the requirement row, so that a later pass over the rows leaves it.
     */
    public static List<Integer> singleSamePeriodOccupy(RequireRowData require, IMRPEnvProvider ctx) {
        // Recorded before occupying, so __SUPPLY_QTY__ holds the full quantity, not what is left
        // of it.
        require.update(RequireField.__SUPPLY_QTY__.getName(), require.getValue(RequireField.QTY.getName()));
        require.update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), require.getValue(RequireField.DATE.getName()));
        // With samePeriod, later supplies are passed over here and left to singleModifyOccupy.
        List<Integer> taken = occupy(require, ctx, findSupplys(require, ctx), true);
        Integer rowIdx = require.getRowIdx();
        // A negative row number is a row outside the table. BitSet.set would throw for it.
        if (rowIdx != null && rowIdx >= 0) {
            ctx.requireDatas().lock(rowIdx);
        }
        return taken;
    }

    /**
     * After the same-period occupation: takes later supplies too, each with an advance suggestion
     * to the requirement's date, locks them and fills occupyData with all supplies of the
     * requirement. EQUAL when covered, else LESS (the rest is the net requirement).
     */
    public static MatchType singleModifyOccupy(RequireRowData require, IMRPEnvProvider ctx, List<RowData> occupyData) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // occupy has already added these rows to the requirement's occupations. The lock marks
        // them occupied so findSupplys skips them for other requirements.
        supplyTbl.lock(occupy(require, ctx, findSupplys(require, ctx), false), require.getRowIdx());
        // Fetched after the lock, so the rows show __IS_OCCUPIED__. The list also includes the
        // rows taken in the same-period step.
        occupyData.addAll(supplyTbl.fetchRow(require.getOccupys()));
        return require.isBalanced() ? MatchType.EQUAL : MatchType.LESS;
    }

    private static List<Integer> findSupplys(RequireRowData require, IMRPEnvProvider ctx) {
        boolean isNullValueMatch = ctx.getService(RequireDataModel.class).r2sHavSNullValueMatch();
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, require, ctx, isNullValueMatch);
        // Applied to the same list that is returned.
        MRPUtil.isUseEnableOrder(ctx, ctx.supplyDatas(), supplys, require);
        return supplys;
    }

    /**
     * Takes the given supplies in order until the requirement (less what it occupies already) is
     * covered: with samePeriod only those not dated after it, else all, marking the later ones for
     * advance. Merged requirements take nothing. Returns the rows taken.
     */
    static List<Integer> occupy(RequireRowData require, IMRPEnvProvider ctx, List<Integer> supplys, boolean samePeriod) {
        List<Integer> taken = new ArrayList<>();
        // A merged requirement keeps its balanced flag and occupations as they are.
        if (Boolean.TRUE.equals(require.getValue(RequireField.__IS_MERGE_.getName()))) {
            return taken;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Long date = MRPUtil.convert(require.getValue(RequireField.DATE.getName()), 0L);
        BigDecimal need = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
        // What is already occupied counts first, so a second pass covers only the rest: QTY 10
        // with an occupied row of 4 leaves 6.
        for (RowData supply : supplyTbl.fetchRow(require.getOccupys())) {
            need = need.subtract(qtyOf(supply));
        }
        for (int i = 0; i < supplys.size() && need.signum() > 0; i++) {
            RowData supply = supplyTbl.fetchRow(supplys.get(i));
            BigDecimal qty = qtyOf(supply);
            // Stock is never later, whatever its date.
            boolean isLater = MRPUtil.convert(supply.getValue(SupplyField.DATE.getName()), 0L) > date
                    && !MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE);
            // Supplies of zero or negative quantity are passed over.
            if (qty.signum() <= 0 || isLater && samePeriod) {
                continue;
            }
            // A supply larger than the need is split: with need 6 and supply 10, a new row of 6 is
            // taken and the original keeps 4.
            int row = qty.compareTo(need) > 0 ? split(supplyTbl, supply, need) : supplys.get(i);
            if (isLater) {
                // Only the part taken carries the advance. The rest of a split supply keeps no
                // suggestion.
                lessOrEqualsDataBalance(ctx, supplyTbl.fetchRow(row), advance(date));
            }
            taken.add(row);
            // Subtracts at most need, so need never goes below zero, and after a split it is
            // exactly 0.
            need = need.subtract(qty.min(need));
        }
        require.getOccupys().addAll(taken);
        // Overwrites any earlier flag, so a partial cover leaves the requirement unbalanced.
        require.setBalanced(need.signum() <= 0);
        return taken;
    }

    /**
     * Moves the quantity used out of the supply into a new supply row and returns that row; the
     * supply keeps the rest.
     */
    private static int split(SupplymentDataTable supplyTbl, RowData supply, BigDecimal used) {
        // Padded to the full column count so the new row is laid out like the table's rows.
        Object[] part = Arrays.copyOf(supply.getValues(), supplyTbl.getColIdx().size());
        part[supplyTbl.getColIdx().get(SupplyField.QTY.getName())] = used;
        // The quantity is read before the write, so supply 10 with 6 used keeps 4. The write goes
        // through update so the QTY index stays right.
        supply.update(SupplyField.QTY.getName(), qtyOf(supply).subtract(used));
        // The new row's number, with QTY already set to the part used.
        return supplyTbl.getSrcDatas().add(part);
    }

    private static BigDecimal qtyOf(RowData supply) {
        return MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
    }

    private static AdjustSuggestTable advance(Long date) {
        AdjustSuggestTable suggest = new AdjustSuggestTable();
        suggest.setStrategy(BillAdjustStrategy.ADVANCE);
        suggest.setSuggestDate(date);
        return suggest;
    }

    /**
     * The default adjust parameters: supplies of any period match, with no tolerance. As the
     * newer balance calls this first for each requirement, it also records the requirement's
     * quantity as __SUPPLY_QTY__.
     */
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData require) {
        require.update(RequireField.__SUPPLY_QTY__.getName(), require.getValue(RequireField.QTY.getName()));
        return DEFAULT_ADJUST;
    }

    /**
     * The suggestion for a supply matched to the requirement: an advance to the requirement's date
     * when the supply comes more than tolerOfDelay periods later.
     */
    public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData require, RowData supply, int requirePeriod, int supplyPeriod, int tolerOfDelay, int tolerOfForward, OrgBasedCalendarModel rOcm) {
        // Requirement in period 3, supply in period 6, tolerance 2: 6 - 3 = 3 > 2, so the supply
        // is advanced. A supply ahead of the requirement gets no suggestion.
        if (supplyPeriod - requirePeriod > tolerOfDelay) {
            return advance(require.getLong(RequireField.DATE.getName()));
        }
        return new AdjustSuggestTable();
    }

    /**
     * The supply is taken whole: records the suggestion (kind, date, its quantity) on it.
     */
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable) {
        // NONE leaves the supply untouched.
        if (suggestTable.getStrategy() != BillAdjustStrategy.NONE) {
            supply.update(SupplyField.__ADJUST_FLAG__.getName(), suggestTable.getStrategy().getValue());
            supply.update(SupplyField.__ADJUST_PLAN_DATE__.getName(), suggestTable.getSuggestDate());
            // The current quantity, so after a split only the part taken is adjusted.
            supply.update(SupplyField.__ADJUST_QTY__.getName(), supply.getValue(SupplyField.QTY.getName()));
        }
    }

    /**
     * The supply is taken in part (unUsedQty of it is left): splits the part taken off into a new
     * row, records the suggestion on it and returns its row for the requirement to occupy.
     */
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable, SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {
        // Supply 10 with 3 unused: 7 is split off and occupied, and the original row keeps 3.
        int row = split(supplyTbl, supply, qtyOf(supply).subtract(unUsedQty));
        lessOrEqualsDataBalance(ctx, supplyTbl.fetchRow(row), suggestTable);
        return row;
    }

    /**
     * The detail quantity of a planned order: rQty less the virtual quantity, not below zero.
     */
    public static BigDecimal getDetailQty(BigDecimal rQty, BigDecimal virtualQty, RequireRowData require) {
        // 10 less a virtual 12 gives 0, not -2.
        return rQty.subtract(MRPUtil.convert(virtualQty, BigDecimal.ZERO)).max(BigDecimal.ZERO);
    }

    /**
     * Whether the supply may be used for the org: any supply that is not stock, and stock of an org
     * planned in this run or of no org.
     */
    public static boolean isEnableStorageSupply(IMRPEnvProvider ctx, RowData supply, String orgId, boolean flag) {
        // A supply without ISSTORAGEDATA counts as not stock. "null" is the text form of a missing
        // org.
        return !MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), Boolean.FALSE)
                || "null".equals(orgId) || ctx.getRequirorgs().contains(orgId);
    }

    /**
     * The supply's plan scope, null when it has none.
     */
    public static Long getSupplyPlanScope(IMRPEnvProvider ctx, SupplyStruct ss, Long supplyOrg, String materialId, boolean flag, String cacheKey, RowData supply) {
        // Stays null when PLANSCOPE is empty, since getLong keeps null.
        return supply.getLong(SupplyField.PLANSCOPE.getName());
    }
}
