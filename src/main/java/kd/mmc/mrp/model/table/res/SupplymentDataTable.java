package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The supply rows of a balance, and the reserves recorded between requirements and supplies.
 * <p>
 * A reserve record is an {@code Object[]} {requirement entry id, supply entry id, reserved qty,
 * weak flag}, where an entry id is the row's BILLENTRYID, or its BILLID when it has no entry
 * (null or 0), the qty a number and the weak flag a Boolean. Requirements and supplies are keyed
 * "billId-entryId"; {@link #getR2Row()} and {@link #getS2Col()} number the keys that have reserves,
 * {@link #getReserveDatas()} holds the reserve of requirement row r on supply column c under "r-c",
 * {@link #getS2Reserve()} the whole reserve on each supply key and {@link #getSingleSpSumQty()} the
 * quantity of each reserved supply key. Without records all of them are empty.
 */
public class SupplymentDataTable extends AbstractDataTable<RowData> {

    /**
     * Requirement key to its row in the reserve matrix, numbered 0, 1, ... in the order the
     * records first name it.
     */
    private final Map<String, Integer> r2Row = new HashMap<>();

    private final Map<String, Integer> s2Col = new HashMap<>();

    private final Map<String, ReserveData> reserveDatas = new HashMap<>();

    private final Map<String, ReserveData> s2Reserve = new HashMap<>();

    private final Map<String, BigDecimal> singleSpSumQty = new HashMap<>();

    /**
     * @param cols extra columns after the standard ones
     */
    public SupplymentDataTable(Set<String> cols) {
        super(SupplyField.values(), cols);
    }

    @Override
    protected RowData createRow(int rowIdx, Object[] values) {
        return new RowData(srcDatas, rowIdx, colIdx, values);
    }

    /**
     * Fetches the rows a requirement takes; with {@code occupy} they are also marked occupied, as
     * {@link #lock} does.
     */
    public List<RowData> fetchRow(List<Integer> rowIdxs, boolean occupy) {
        if (occupy) {
            // Marks the rows before fetching, so the rows returned already show the flag.
            lock(rowIdxs, null);
        }
        return fetchRow(rowIdxs);
    }

    /**
     * Marks the supply rows occupied (__IS_OCCUPIED__), so no other requirement takes them.
     */
    public void lock(List<Integer> supplyRowIdxs, Integer requireRowIdx) {
        // Each write goes through updateValue, which keeps the __IS_OCCUPIED__ index in step.
        for (Integer rowIdx : supplyRowIdxs) {
            updateValue(SupplyField.__IS_OCCUPIED__.getName(), rowIdx, Boolean.TRUE);
        }
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public Map<String, ReserveData> getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }

    /**
     * Builds the reserve mapping of the current requirement and supply rows from reserve records;
     * records naming a row that is not in the tables are left out. Reserved supply rows get
     * _IS_RESERVE_SUPPLY_.
     */
    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> records) {
        // Starts from empty, so nothing from an earlier call is left behind.
        clearReserveDataCache();
        Map<String, String> requireKeys = new HashMap<>();
        for (int i = 0; i < requireTbl.size(); i++) {
            String key = key(requireTbl.getValue(RequireField.BILLID.getName(), i),
                    requireTbl.getValue(RequireField.BILLENTRYID.getName(), i));
            // Keyed by the entry part alone, because records carry only entry ids. When two rows
            // share an entry id, the later row wins.
            requireKeys.put(entryOf(key), key);
        }
        // The keys are kept per row number so the marking pass below can look every row up again.
        String[] supplyRowKeys = new String[size()];
        Map<String, String> supplyKeys = new HashMap<>();
        for (int i = 0; i < supplyRowKeys.length; i++) {
            supplyRowKeys[i] = key(getValue(SupplyField.BILLID.getName(), i), getValue(SupplyField.BILLENTRYID.getName(), i));
            supplyKeys.put(entryOf(supplyRowKeys[i]), supplyRowKeys[i]);
        }
        for (Object[] record : records) {
            // The record's ids are converted to Long and compared as text with the entry part of
            // the keys.
            String rKey = requireKeys.get(String.valueOf(MRPUtil.convert(record[0], 0L)));
            String sKey = supplyKeys.get(String.valueOf(MRPUtil.convert(record[1], 0L)));
            if (rKey != null && sKey != null) {
                BigDecimal qty = MRPUtil.convert(record[2], BigDecimal.ZERO);
                boolean weak = MRPUtil.convert(record[3], Boolean.FALSE);
                // computeIfAbsent reads size before the put, so the first key gets 0, the next 1,
                // and so on.
                int row = r2Row.computeIfAbsent(rKey, k -> r2Row.size());
                int col = s2Col.computeIfAbsent(sKey, k -> s2Col.size());
                // Several records for the same pair all go to one ReserveData.
                reserveDatas.computeIfAbsent(row + "-" + col, k -> new ReserveData()).addReserveQty(qty, weak);
                s2Reserve.computeIfAbsent(sKey, k -> new ReserveData()).addReserveQty(qty, weak);
            }
        }
        for (int i = 0; i < supplyRowKeys.length; i++) {
            // Only rows whose key has a reserve are flagged. Rows sharing a key add up their QTY,
            // so rows of 4 and 6 give 10.
            if (s2Reserve.containsKey(supplyRowKeys[i])) {
                updateValue(SupplyField._IS_RESERVE_SUPPLY_.getName(), i, Boolean.TRUE);
                singleSpSumQty.merge(supplyRowKeys[i],
                        MRPUtil.convert(getValue(SupplyField.QTY.getName(), i), BigDecimal.ZERO), BigDecimal::add);
            }
        }
    }

    /**
     * Builds the reserve mapping again from fresh records (as {@link #initReserveMapping}).
     */
    public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> records) {
        initReserveMapping(requireTbl, records);
    }

    public void clearReserveDataCache() {
        r2Row.clear();
        s2Col.clear();
        reserveDatas.clear();
        s2Reserve.clear();
        singleSpSumQty.clear();
    }

    /**
     * The supplies holding a reserve of the requirement first, then the others, each part in the
     * given order (a new list).
     */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplys, RequireRowData require) {
        // Null when the requirement has no reserve. Then every supply goes to others and the order
        // is kept.
        Integer row = r2Row.get(key(require.get(RequireField.BILLID.getName()), require.get(RequireField.BILLENTRYID.getName())));
        List<Integer> sorted = new ArrayList<>(supplys.size());
        List<Integer> others = new ArrayList<>();
        for (Integer rowIdx : supplys) {
            Integer col = s2Col.get(key(getValue(SupplyField.BILLID.getName(), rowIdx), getValue(SupplyField.BILLENTRYID.getName(), rowIdx)));
            // A reserve counts only with a positive total, and a zero total stays with the others.
            ReserveData reserve = row == null || col == null ? null : reserveDatas.get(row + "-" + col);
            (reserve != null && reserve.getAllQty().signum() > 0 ? sorted : others).add(rowIdx);
        }
        sorted.addAll(others);
        return sorted;
    }

    /**
     * The supplies of the org first, then the others; within each part higher __PRIORITY_LEVEL__
     * first (none counts as -1), then earlier date (none last). The plan strategy does not change
     * the order here. Returns a new list.
     */
    public List<Integer> sortByPriority(String orgId, List<Integer> supplys, String strategy) {
        // false sorts before true, so supplies of orgId come first. The org is compared as text,
        // and a missing one reads "null".
        Comparator<Integer> order = Comparator.comparing(
                (Integer s) -> !String.valueOf(getValue(SupplyField.SUPPLYORGUNIT.getName(), s)).equals(orgId));
        // A missing level becomes -1, which in reverse order sorts after every level of 0 or more.
        order = order.thenComparing((Integer s) -> MRPUtil.convert(getValue(SupplyField.__PRIORITY_LEVEL__.getName(), s), -1),
                Comparator.reverseOrder());
        // A missing date becomes Long.MAX_VALUE and sorts last.
        order = order.thenComparing((Integer s) -> MRPUtil.convert(getValue(SupplyField.DATE.getName(), s), Long.MAX_VALUE));
        List<Integer> sorted = new ArrayList<>(supplys);
        // List.sort is stable, so ties keep their order from supplys.
        sorted.sort(order);
        return sorted;
    }

    /**
     * "billId-entryId", the bill id standing in for a missing (null or 0) entry id.
     */
    private static String key(Object billId, Object entryId) {
        Long bill = MRPUtil.convert(billId, 0L);
        Long entry = MRPUtil.convert(entryId, 0L);
        // Bill 7 with entry 0 gives "7-7", and bill 7 with entry 9 gives "7-9".
        return bill + "-" + (entry == 0L ? bill : entry);
    }

    private static String entryOf(String key) {
        // The part after the first '-': the entry id, or the bill id standing in for it.
        return key.substring(key.indexOf('-') + 1);
    }
}
