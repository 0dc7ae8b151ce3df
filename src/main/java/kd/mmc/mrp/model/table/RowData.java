package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.mmc.mrp.utils.MRPUtil;

/**
 * One row of a table read by column name. A row fetched from a table is a view of it: updates
 * write through and keep the table's value indexes right. A clone, or a row whose values are not
 * the table's row at its row number, is detached and changes only itself.
 */
public class RowData {

    protected final GridData srcDatas;

    protected final Map<String, Integer> colIdx;

    protected Object[] values;

    private int rowIdx;

    public RowData(GridData srcDatas, int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        this.srcDatas = srcDatas;
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String field) {
        return (T) get(field);
    }

    /**
     * The raw value; null for an unknown column.
     */
    public Object get(String field) {
        Integer i = colIdx.get(field);
        // A column added after this row's array was built lies beyond the array and reads as null.
        return i == null || i >= values.length ? null : values[i];
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Writes a column; an unknown column name is appended to the column index and the row grows.
     */
    public void update(String field, Object value) {
        Integer i = colIdx.get(field);
        if (i == null) {
            // colIdx is the table's own map for fetched rows, so a new column becomes a column of
            // every row in the table.
            i = colIdx.size();
            colIdx.put(field, i);
        }
        // Checked before the write, because growing the array below replaces it, and then the
        // identity test would fail.
        boolean attached = isAttached();
        Object old = i < values.length ? values[i] : null;
        if (i >= values.length) {
            // Grows to the full column count, which can exceed i + 1 when other rows added
            // columns: 10 values and 12 columns give 12.
            values = Arrays.copyOf(values, colIdx.size());
            if (attached) {
                // Stores the grown array in the table, so later fetches see it and this row stays
                // a view.
                srcDatas.getDatas().set(rowIdx, values);
            }
        }
        values[i] = value;
        if (attached) {
            // Moves the row in the column's index from the old value to the new one. Detached rows
            // skip this, so the index lists only values held in the table.
            srcDatas.reindex(field, rowIdx, old, value);
        }
    }

    public Long getLong(String field) {
        return convert(field, 0L);
    }

    public Integer getInteger(String field) {
        return convert(field, 0);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }

    public BigDecimal getBigDecimal(String field) {
        return convert(field, BigDecimal.ZERO);
    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(int rowIdx) {
        this.rowIdx = rowIdx;
    }

    /**
     * A detached copy with its own values array.
     */
    @Override
    public RowData clone() {
        return new RowData(srcDatas, rowIdx, colIdx, values.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    /**
     * Null stays null; other values are converted to the type of {@code type}.
     */
    private <T> T convert(String field, T type) {
        Object value = get(field);
        return value == null ? null : MRPUtil.convert(value, type);
    }

    private boolean isAttached() {
        // Identity, not equality: a clone with equal values is still detached.
        return srcDatas != null && rowIdx >= 0 && rowIdx < srcDatas.getDatas().size()
                && srcDatas.getDatas().get(rowIdx) == values;
    }
}
