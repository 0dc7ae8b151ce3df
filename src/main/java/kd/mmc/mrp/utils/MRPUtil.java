package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * Helpers of the balance: value conversion, quantities and exception texts, dates, planned-order
 * numbers, lot sizing and period merges.
 */
public class MRPUtil {
    /**
     * The value as the default's type (Long, Integer, BigDecimal, Double, Boolean or String); the
     * default when the value is null or cannot be converted.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        // A null value gives the default, and a null default returns the value unchecked as T. A
        // value already of the default's class is returned as is.
        if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return value == null ? defaultValue : (T) value;
        }
        Object ret = convertTo(value, defaultValue.getClass());
        return ret == null ? defaultValue : (T) ret;
    }

    private static Object convertTo(Object value, Class<?> type) {
        // BigDecimal as plain text, so 1E+3 becomes "1000", not "1E+3".
        if (type == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        // Numbers skip this branch and read as true when nonzero (below). So the text "2" gives
        // null and then the default, while the number 2 gives true.
        if (type == Boolean.class && !(value instanceof Number)) {
            String text = String.valueOf(value).trim();
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            return "0".equals(text) || "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        BigDecimal num;
        try {
            // Booleans become 1 or 0. Anything else is parsed from its trimmed text: " 12.5 " ->
            // 12.5, while "abc" gives null and then the default.
            num = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // longValue and intValue drop the fraction (12.9 -> 12) and wrap silently when out of
        // range.
        if (type == Long.class) {
            return num.longValue();
        } else if (type == Integer.class) {
            return num.intValue();
        } else if (type == BigDecimal.class) {
            return num;
        } else if (type == Double.class) {
            return num.doubleValue();
        }
        // Any other default type gives null here, so convert returns the default.
        return type == Boolean.class ? num.signum() != 0 : null;
    }

    public static BigDecimal toBigDecimal(Object value) {
        // Null stays null here; convert alone would turn it into zero.
        return value == null ? null : convert(value, BigDecimal.ZERO);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // A null factor counts as zero, so the product is zero.
        return convert(a, BigDecimal.ZERO).multiply(convert(b, BigDecimal.ZERO));
    }

    /**
     * a / b at scale 10 without trailing zeros; zero when b is null or zero.
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        BigDecimal divisor = convert(b, BigDecimal.ZERO);
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // 1 / 3 -> 0.3333333333 and 10 / 4 -> 2.5. Stripping zeros can leave exponent form: 100 /
        // 1 -> 1E+2.
        return convert(a, BigDecimal.ZERO).divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * For a yield between 0 and 1: the quantity to plan so that the yield still leaves qty (qty /
     * yield), or for a supply the quantity its yield leaves (qty * yield). Rounded to the base
     * unit's precision when the settings give one, up for a requirement and down for a supply.
     */
    public static BigDecimal calcYield(BigDecimal yield, Object baseUnit, BigDecimal qty, IMRPEnvProvider ctx, boolean isSupply) {
        BigDecimal ret = convert(qty, BigDecimal.ZERO);
        // A yield at or below 0, or at or above 1, leaves the quantity as is and unrounded.
        if (yield == null || yield.signum() <= 0 || yield.compareTo(BigDecimal.ONE) >= 0) {
            return ret;
        }
        // Requirement 10 at yield 0.8 -> 12.5, which is 13 at precision 0. A supply of 10 at 0.8
        // -> 8.
        ret = isSupply ? ret.multiply(yield) : divide(ret, yield);
        // The unit precision is looked up only for a given base unit; without one the result keeps
        // divide's scale.
        Integer precision = baseUnit == null ? null : ctx.getService(CacheDatas.class).getUnitPrecision(baseUnit);
        return precision == null ? ret : ret.setScale(precision, isSupply ? RoundingMode.DOWN : RoundingMode.UP);
    }

    public static String appendExceptionMsg(Object oldMsg, String msg) {
        return appendDistinct(oldMsg, msg);
    }

    public static String appendExceptionNumber(Object oldNumber, String number) {
        return appendDistinct(oldNumber, number);
    }

    /**
     * The ";"-separated parts of both texts, each once, in order of first appearance.
     */
    private static String appendDistinct(Object old, String add) {
        Set<String> parts = new LinkedHashSet<>();
        for (Object text : new Object[] { old, add }) {
            for (String part : String.valueOf(text).split(";")) {
                // A null text becomes "null" and adds nothing, and empty parts from ";;" are
                // dropped: ("A;B", "B;C") -> "A;B;C".
                if (!part.isEmpty() && !"null".equals(part)) {
                    parts.add(part);
                }
            }
        }
        return String.join(";", parts);
    }

    public static String subExceptionMsg(String msg) {
        // Null or the text "null" gives an empty string, never null.
        if (msg == null || "null".equals(msg)) {
            return "";
        }
        return msg.length() > 255 ? msg.substring(0, 255) : msg;
    }

    /**
     * Whether a requirement's exception numbers hold a real exception. 94 (date moved earlier for
     * safety stock) only notes a change: such a requirement is still planned.
     */
    public static boolean hasException(String exceptionNumber) {
        return hasExceptionExcept(exceptionNumber, "94");
    }

    /**
     * Whether a supply's exception numbers hold a real exception. 98 (occupied by an inventory
     * level) only notes the occupation: such a supply still gets its adjustment detail.
     */
    public static boolean hasExceptionSupply(String exceptionNumber) {
        return hasExceptionExcept(exceptionNumber, "98");
    }

    private static boolean hasExceptionExcept(String exceptionNumber, String notice) {
        // Parts are trimmed here, unlike in appendDistinct. Empty, "0" and "null" parts mean no
        // exception: "94;0" -> false, "94;12" -> true, and null -> false.
        for (String part : String.valueOf(exceptionNumber).split(";")) {
            String number = part.trim();
            if (!number.isEmpty() && !"0".equals(number) && !"null".equals(number) && !notice.equals(number)) {
                return true;
            }
        }
        return false;
    }

    private static final BigDecimal MAX_QTY = new BigDecimal("1E13");

    public static boolean isExceededQty(BigDecimal qty) {
        // A magnitude of 10^13 or more, of either sign, counts as exceeded; null never does.
        return qty != null && qty.abs().compareTo(MAX_QTY) >= 0;
    }

    public static boolean isNeedReserve(IMRPEnvProvider ctx, RequireRowData require) {
        // Both the plan setting and the requirement's own flag must be on; a missing flag counts
        // as off.
        return ctx.getService(PlanModel.class).isReserve()
                && convert(require.getValue(RequireField.IS_GEN_RESERVE.getName()), Boolean.FALSE);
    }

    public static Set<Long> setStringParseLong(Set<String> values) {
        Set<Long> ret = new HashSet<>(values.size());
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                // Blank entries are skipped. Other text must be a whole number ("12.0" fails), or
                // Long.valueOf throws NumberFormatException.
                ret.add(Long.valueOf(value.trim()));
            }
        }
        return ret;
    }

    public static Date addDays(Date date, int days) {
        // Counts calendar days in the default time zone; negative days go back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * The date at local midnight.
     */
    public static Date normalize(Date date) {
        // Uses the default time zone, as toDate does, so both give the same midnights.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * A context with the same settings and services, and its own empty tables and maps.
     */
    public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
        // Works only for a KDCloudCPSEnv; any other context fails the cast with
        // ClassCastException.
        return new KDCloudCPSEnv((KDCloudCPSEnv) ctx);
    }

    /**
     * Dates the order of a requirement from its need date (DATE): it ends on DATE, and starts and
     * is ordered __LEADTIME__ working days earlier (0 when absent) in the calendar of the
     * requirement's supply and production orgs. The quantity does not change the lead time here.
     */
    public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
        Long end = require.getLong(RequireField.DATE.getName());
        // The lead time rounds up to whole days: 2.1 -> 3. A missing DATE fails when unboxed for
        // new Date(end).
        int days = convert(require.getValue(RequireField.__LEADTIME__.getName()), BigDecimal.ZERO).setScale(0, RoundingMode.CEILING).intValue();
        long start = calendar(ctx, require).getDate(new Date(end), false, -days).getTimeInMillis();
        // The end keeps DATE as given; only the start and the order date come from the calendar,
        // and they are the same moment.
        require.update(RequireField.__END_DATE__.getName(), end);
        require.update(RequireField.__START_DATE__.getName(), start);
        require.update(RequireField.__ORDER_DATE__.getName(), start);
    }

    /**
     * The working day at or before the date in the calendar of the requirement's orgs.
     */
    public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long date, RequireRowData require) {
        return date == null ? null : calendar(ctx, require).getDate(new Date(date), false).getTimeInMillis();
    }

    private static OrgBasedCalendarModel calendar(IMRPEnvProvider ctx, RowData require) {
        // The cast to Object selects String.valueOf(Object), so a missing org becomes "null"
        // instead of the char[] overload being picked.
        return ctx.dateManager().get(String.valueOf((Object) require.getValue(RequireField.SUPPLYORGUNIT.getName())),
                String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName())));
    }

    /**
     * After a requirement was covered by a collaborative supply from its supply org: when that org
     * is planned in this run too (and is not the requirement's own org), turns transfer into that
     * org's requirement for the supply's quantity, to be balanced next, and returns true.
     */
    public static boolean transferRequire(Set<String> requireOrgs, Object originRequireOrg, String supplyOrgId, RowData supply, RequireRowData require, RequireRowData transfer, DataBalanceTable detailTbl) {
        // The origin org is compared as text, so a numeric org id matches its String form.
        if (!requireOrgs.contains(supplyOrgId) || supplyOrgId.equals(String.valueOf(originRequireOrg))) {
            return false;
        }
        // The requirement's supply org becomes the transfer's production org, and the transfer is
        // left with no supply org of its own.
        transfer.update(RequireField.PRODUCTIONORGUNIT.getName(), require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        transfer.update(RequireField.SUPPLYORGUNIT.getName(), null);
        transfer.update(RequireField.QTY.getName(), supply.getValue(SupplyField.QTY.getName()));
        return true;
    }

    /**
     * Removes from supplys the rows no requirement may use: supplies with an exception number and
     * temporary safety-stock rows.
     */
    public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require) {
        // Any non-null exception number removes the row. The caller's list is changed in place.
        supplys.removeIf(row -> supplyTbl.getValue(SupplyField.__EXCEPTIONNUMBER__.getName(), row) != null
                || "tmp_safe_inv".equals(supplyTbl.getValue(SupplyField.BILL_ENTITY.getName(), row)));
    }

    /**
     * One counter per context id; nothing here ever removes one.
     */
    private static final Map<String, AtomicLong> PO_SEQS = new ConcurrentHashMap<>();

    /**
     * size new planned-order numbers "PO-<org>-<run>-<seq>", the sequence counting per run.
     */
    public static String[] genBatchPONum(IMRPEnvProvider ctx, String orgId, int size) {
        // The sequence is shared by all orgs of one run: org 1 then org 2 give PO-1-r-1, then
        // PO-2-r-2. AtomicLong keeps it unique across threads.
        AtomicLong seq = PO_SEQS.computeIfAbsent(ctx.getMRPContextId(), k -> new AtomicLong());
        String[] nums = new String[size];
        for (int i = 0; i < size; i++) {
            nums[i] = String.format("PO-%s-%s-%d", orgId, ctx.getMRPContextId(), seq.incrementAndGet());
        }
        return nums;
    }

    /**
     * Direct lot policy: planned orders for the mapping's net quantity, each at least the minimum lot,
     * rounded up to the minimum plus whole lot increments, and at most the maximum lot (more orders
     * above it); a zero lot size or increment sets no such bound.
     */
    public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        RequireRowData require = mapping.getRequire();
        // Missing lot sizes read as zero, which turns that bound off.
        BigDecimal min = convert(require.getValue(RequireField.MINLOTSIZE.getName()), BigDecimal.ZERO);
        BigDecimal inc = convert(require.getValue(RequireField.LOTSIZEINCREMENT.getName()), BigDecimal.ZERO);
        BigDecimal max = convert(require.getValue(RequireField.MAXLOTSIZE.getName()), BigDecimal.ZERO);
        List<BigDecimal> qtys = new ArrayList<>();
        // Each order is above zero while rest is, so every pass shrinks rest and the loop ends.
        // The last order may overshoot the net quantity.
        for (BigDecimal rest = mapping.getrQty(); rest.signum() > 0; rest = rest.subtract(qtys.get(qtys.size() - 1))) {
            BigDecimal qty = rest.max(min);
            if (inc.signum() > 0) {
                // Rounds the excess over min up to whole increments: min 100, inc 30, qty 150 ->
                // 100 + 2 * 30 = 160.
                qty = min.add(qty.subtract(min).divide(inc, 0, RoundingMode.CEILING).multiply(inc));
            }
            // The cap comes after rounding, so a capped order need not be min plus whole
            // increments. Net 250, min 100, inc 30 and max 120 give 120, 120 and 100 (340 in all).
            qtys.add(max.signum() > 0 ? qty.min(max) : qty);
        }
        addPlanOrders(ctx, mapping, qtys);
    }

    /**
     * Fixed lot policy: as many planned orders of the fixed lot size as cover the mapping's net
     * quantity; one order of the net quantity when the lot size is zero.
     */
    public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider ctx, RSMapping mapping, Map<Integer, Boolean> cache) {
        BigDecimal lot = convert(mapping.getRequire().getValue(RequireField.FIXLOTSIZE.getName()), BigDecimal.ZERO);
        BigDecimal rQty = mapping.getrQty();
        // A net quantity of zero or less orders nothing.
        if (rQty.signum() > 0) {
            // Net 250 with lot 100 gives three orders of 100; the overshoot of 50 is kept.
            addPlanOrders(ctx, mapping, lot.signum() > 0
                    ? Collections.nCopies(rQty.divide(lot, 0, RoundingMode.CEILING).intValue(), lot) : Collections.singletonList(rQty));
        }
    }

    /**
     * Sorts by requirement date, ascending; mappings of one date keep their order.
     */
    public static void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
        // List.sort is stable, which keeps requirements of one date in order. A missing date reads
        // as 0 and sorts first.
        mappings.sort(Comparator.comparingLong(MRPUtil::requireDate));
    }

    /**
     * The periods of the run settings' special period (settings "specialPeriods": id -> list of
     * {start, end, mergeDate} as yyyy-MM-dd), by start date; empty when there are none.
     */
    public static List<MergeCycleVo> getMergeCycleVos(IMRPEnvProvider ctx, long specialPeriod) {
        List<MergeCycleVo> cycles = new ArrayList<>();
        JSONArray list = ctx.getService(CacheDatas.class).getSpecialPeriods(specialPeriod);
        // A null list from the settings gives no periods.
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject period = list.getJSONObject(i);
            cycles.add(new MergeCycleVo(toDate(period.getString("start")), toDate(period.getString("end")), toDate(period.getString("mergeDate"))));
        }
        // With overlapping periods, the earliest start wins in the loop of dealSpecialCycles.
        cycles.sort(Comparator.comparing(MergeCycleVo::getStartDate));
        return cycles;
    }

    /**
     * Period merge by special periods: the requirements dated in one period share one planned order
     * at the period's merge date; the others merge by their own date.
     */
    public static void dealSpecialCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, long specialPeriod) {
        // Sorting first makes each group's head its earliest requirement.
        sortRsMappingsByRequireDate(mappings);
        List<MergeCycleVo> cycles = getMergeCycleVos(ctx, specialPeriod);
        Map<Integer, Boolean> cache = new HashMap<>();
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        for (RSMapping mapping : mappings) {
            Date date = new Date(requireDate(mapping));
            // Outside every period a requirement keeps its own date, so it merges only with others
            // of exactly that time.
            Date mergeDate = date;
            for (MergeCycleVo cycle : cycles) {
                // Both bounds are inclusive, but they are local midnights: a requirement dated
                // later in the day of the end falls outside.
                if (!date.before(cycle.getStartDate()) && !date.after(cycle.getEndDate())) {
                    mergeDate = cycle.getMergeDate();
                    break;
                }
            }
            QuotaAllocationUtil.mergeCycleRsMapping(ctx, mergeDate, groups, mapping, cache);
        }
        // The TreeMap keeps groups by date, so orders are made earliest first.
        orderMergedGroups(ctx, groups, cache);
    }

    /**
     * Period merge by count: every dynamicPeriod requirements, by date, share one planned order at the
     * first one's date; those of the first one's own date do not count.
     */
    public static void dealDynamicCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int dynamicPeriod) {
        sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>();
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        List<DynamicCycleVo> vos = new ArrayList<>();
        for (RSMapping mapping : mappings) {
            DynamicCycleVo joined = null;
            for (DynamicCycleVo vo : vos) {
                // The first cycle, in order of creation, that still counts fewer than
                // dynamicPeriod others, or whose head shares the date, takes the requirement if it
                // matches. requireMatch merges it into the head at once.
                if ((vo.getCount() < dynamicPeriod || requireDate(vo.getRsMapping()) == requireDate(mapping))
                        && QuotaAllocationUtil.requireMatch(ctx, vo.getRsMapping(), mapping, cache)) {
                    joined = vo;
                    break;
                }
            }
            if (joined == null) {
                QuotaAllocationUtil.addNewDynamicVo(new Date(requireDate(mapping)), groups, vos, mapping);
            } else {
                // Only a requirement dated later than the head adds to the count. The requirement
                // then moves to the head's date.
                joined.setCount(joined.getCount() + (requireDate(joined.getRsMapping()) == requireDate(mapping) ? 0 : 1));
                mapping.getRequire().update(RequireField.DATE.getName(), requireDate(joined.getRsMapping()));
            }
        }
        orderMergedGroups(ctx, groups, cache);
    }

    /**
     * Period merge by days: periods of fixedPeriod days follow each other from the first requirement's
     * date; the requirements of one period share one planned order at the period's start.
     */
    public static void dealFixedCycles(IMRPEnvProvider ctx, List<RSMapping> mappings, int fixedPeriod) {
        sortRsMappingsByRequireDate(mappings);
        Map<Integer, Boolean> cache = new HashMap<>();
        Map<Long, List<RSMapping>> groups = new TreeMap<>();
        Date start = null;
        for (RSMapping mapping : mappings) {
            Date date = new Date(requireDate(mapping));
            start = start == null ? date : start;
            // Since the input is sorted, start only moves forward, across whole periods. Skipped
            // empty periods keep the grid: fixedPeriod 7 from day 1 puts day 10 in the period from
            // day 8 and day 16 in the one from day 15.
            while (!date.before(addDays(start, fixedPeriod))) {
                start = addDays(start, fixedPeriod);
            }
            QuotaAllocationUtil.mergeCycleRsMapping(ctx, start, groups, mapping, cache);
        }
        orderMergedGroups(ctx, groups, cache);
    }

    // Each group head orders the group's sum by the direct lot policy (one order when no lot sizes are set).
    private static void orderMergedGroups(IMRPEnvProvider ctx, Map<Long, List<RSMapping>> groups, Map<Integer, Boolean> cache) {
        for (List<RSMapping> heads : groups.values()) {
            for (RSMapping head : heads) {
                // Only heads are visited; merged children get their share of the head's orders in
                // addPlanOrders.
                splitOrdersByDirectLotPolicy(ctx, head, cache);
            }
        }
    }

    // Puts planned orders of the quantities, at the requirement date, on the mapping. When it heads
    // merged requirements, the orders are numbered now and only carried by it: its own part (with its
    // supplies, as a copy) and each child get detail-only orders pegged to them, in turn.
    private static void addPlanOrders(IMRPEnvProvider ctx, RSMapping mapping, List<BigDecimal> qtys) {
        Long date = requireDate(mapping);
        Object supplier = mapping.getRequire().getValue(RequireField.__QUOTA_SUPPLIER__.getName());
        List<SimplePlanOrder> orders = new ArrayList<>(qtys.size());
        for (BigDecimal qty : qtys) {
            // Each order gets a new id. Numbers come only when the orders are shared among merged
            // parts below.
            orders.add(QuotaAllocationUtil.newOrder(String.valueOf(ID.genLongId()), null, qty, date, supplier));
        }
        // A lone requirement keeps its orders unnumbered on itself.
        if (!QuotaAllocationUtil.isHaveChild(mapping, false)) {
            mapping.getPoList().addAll(orders);
            return;
        }
        String[] numbers = genBatchPONum(ctx, String.valueOf((Object) mapping.getRequire().getValue(RequireField.PRODUCTIONORGUNIT.getName())), orders.size());
        List<RSMapping> parts = new ArrayList<>();
        // The head's own part gets a copy only when it needs quantity or holds supplies. That copy
        // is balanced later and comes before the children.
        if (QuotaAllocationUtil.checkMergeQtyUpZero(mapping) || !mapping.getSupplys().isEmpty()) {
            RSMapping own = mapping.clone();
            own.setChildMappings(null);
            // The copy takes the head's quantity before merging, not the merged total; a null one
            // reads as zero.
            own.setrQty(convert(mapping.getBeforeMergedQty(), BigDecimal.ZERO));
            own.setGenPlanOrder(false);
            own.setCreateDepentRequire(false);
            ctx.calcBalanceDetails().getUnVisitedMappings().add(own);
            parts.add(own);
        }
        parts.addAll(mapping.getChildMappings());
        int idx = 0;
        // left is what remains of order idx. Parts fill orders in turn, one pegged order per
        // piece. With orders 100 and 100 and parts 60 and 90, part 1 gets 60 of order 1, and part
        // 2 gets 40 of order 1 and 50 of order 2.
        BigDecimal left = qtys.get(0);
        for (RSMapping part : parts) {
            // A part's earlier orders are replaced by the pegged ones.
            part.getPoList().clear();
            // When the orders run out, the rest of a part stays unpegged.
            for (BigDecimal need = part.getrQty(); need.signum() > 0 && idx < orders.size(); ) {
                BigDecimal qty = need.min(left);
                part.getPoList().add(QuotaAllocationUtil.newOrder(orders.get(idx).getId(), numbers[idx], qty, date, supplier));
                need = need.subtract(qty);
                left = left.subtract(qty);
                if (left.signum() == 0 && ++idx < orders.size()) {
                    left = qtys.get(idx);
                }
            }
        }
        // The pegged copies already hold their numbers; these set the head's orders.
        for (int i = 0; i < orders.size(); i++) {
            orders.get(i).setNumber(numbers[i]);
        }
        mapping.getPoList().addAll(orders);
        mapping.setCalDetail(false);
    }

    private static long requireDate(RSMapping mapping) {
        // A missing DATE reads as 0.
        return convert(mapping.getRequire().getValue(RequireField.DATE.getName()), 0L);
    }

    /**
     * The date (yyyy-MM-dd) at local midnight.
     */
    public static Date toDate(String yyyyMMdd) {
        // Text not in yyyy-MM-dd throws DateTimeParseException, and null fails too.
        return Date.from(LocalDate.parse(yyyyMMdd).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
