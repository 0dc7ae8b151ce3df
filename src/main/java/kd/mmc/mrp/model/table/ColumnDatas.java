package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.mmc.mrp.utils.MRPUtil;

/**
 * Value index of one table column: each value with the ascending numbers of the rows holding it,
 * ordered by value. Numbers compare by value, so Integer 5, Long 5 and BigDecimal 5.0 are one
 * value; values of different other types order by type name. Null and values that are not
 * {@link Comparable} are not indexed. Lookups and iterators hand out copies, so the table may
 * change while they are used.
 */
public class ColumnDatas {

    /**
     * Never holds a null key: add and get skip values that are not Comparable, and null is not
     * Comparable.
     */
    private final TreeMap<Object, List<Integer>> rows = new TreeMap<>(ColumnDatas::compare);

    /**
     * The rows holding the value (a copy); empty for an unknown value.
     */
    public List<Integer> get(Object value) {
        List<Integer> list = value instanceof Comparable ? rows.get(value) : null;
        // A digit string also finds a number key, because compare treats every number by value;
        // for example "700" finds Long 700 and "-7" finds Integer -7.
        if (list == null && value instanceof String && ((String) value).matches("-?\\d+")) {
            // ids are also looked up as strings ("700")
            list = rows.get(new BigDecimal((String) value));
        }
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public Iterator<Comparable<?>> iterator() {
        return ascendingIterator();
    }

    public Iterator<Comparable<?>> ascendingIterator() {
        return copy(rows.keySet());
    }

    public Iterator<Comparable<?>> descendingIterator() {
        return copy(rows.descendingKeySet());
    }

    void add(Object value, int rowIdx) {
        if (value instanceof Comparable) {
            List<Integer> list = rows.computeIfAbsent(value, k -> new ArrayList<>());
            // Keeps the list ascending and free of duplicates: a row already present is not added
            // again.
            int pos = Collections.binarySearch(list, rowIdx);
            if (pos < 0) {
                list.add(-pos - 1, rowIdx);
            }
        }
    }

    void remove(Object value, int rowIdx) {
        List<Integer> list = value instanceof Comparable ? rows.get(value) : null;
        // Integer.valueOf makes this remove by value, not by position. The key goes once its last
        // row does, so iterators never list a value with no rows.
        if (list != null && list.remove(Integer.valueOf(rowIdx)) && list.isEmpty()) {
            rows.remove(value);
        }
    }

    private static Iterator<Comparable<?>> copy(Set<Object> keys) {
        List<Comparable<?>> list = new ArrayList<>(keys.size());
        for (Object key : keys) {
            list.add((Comparable<?>) key);
        }
        return list.iterator();
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        // Gives the same result as the Number branch for two Longs, without converting them.
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return MRPUtil.toBigDecimal(a).compareTo(MRPUtil.toBigDecimal(b));
        }
        if (a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        // Different non-number types never compare equal; for example every Boolean sorts before
        // every String.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
