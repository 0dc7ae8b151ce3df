// Part of the stand-in for the platform's query result set: the in-memory implementation.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A data set over a list of rows, with a field index that ignores case.
 */
class ListDataSet implements DataSet, RowMeta {

    private final String[] fields;
    private final Map<String, Integer> fieldIdx = new HashMap<>();
    private List<Object[]> rows;
    private int cursor;

    ListDataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
        for (int i = 0; i < fields.length; i++) {
            fieldIdx.putIfAbsent(fields[i].toLowerCase(Locale.ENGLISH), i);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return this;
    }

    @Override
    public int getFieldIndex(String field, boolean throwOnMissing) {
        Integer idx = fieldIdx.get(field.toLowerCase(Locale.ENGLISH));
        if (idx == null) {
            if (throwOnMissing) {
                throw new IllegalArgumentException("no field " + field + " in data set");
            }
            return -1;
        }
        return idx;
    }

    @Override
    public DataSet orderBy(String[] orderFields) {
        int[] idx = new int[orderFields.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = getFieldIndex(orderFields[i], true);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        Comparator<Object[]> cmp = (a, b) -> {
            for (int i : idx) {
                int c = compare(value(a, i), value(b, i));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
        sorted.sort(cmp);
        return new ListDataSet(fields, sorted);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        Object[] row = rows.get(cursor++);
        return field -> value(row, getFieldIndex(field, true));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        cursor = 0;
    }

    private static Object value(Object[] row, int idx) {
        return idx < row.length ? row[idx] : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
