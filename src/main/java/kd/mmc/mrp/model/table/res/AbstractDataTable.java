package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RowData;

/**
 * A table of rows laid out by a column index that starts with the constants of the table's field
 * enum, then the common model columns, then any extra columns. Rows are read and written by
 * column name and row number; value indexes per column come from {@link #getCol}.
 *
 * @param <R> the row view handed out by {@link #fetchRow(int)}
 */
public abstract class AbstractDataTable<R extends RowData> {

    /**
     * Insertion order is column order, and each key's value is the position in a row's array.
     */
    protected final Map<String, Integer> colIdx = new LinkedHashMap<>();

    /**
     * Built on the same map the rows use, so a column added through a row is known to the grid
     * too.
     */
    protected final GridData srcDatas = new GridData(colIdx);

    protected AbstractDataTable(Enum<?>[] fields, Set<String> cols) {
        for (Enum<?> field : fields) {
            // Field enum constants take positions 0 to n - 1 in declaration order.
            colIdx.put(field.name(), colIdx.size());
        }
        for (CommonField field : CommonField.values()) {
            colIdx.put(field.name(), colIdx.size());
        }
        // putIfAbsent: an extra column named like a standard one keeps the standard position.
        for (String col : cols) {
            colIdx.putIfAbsent(col, colIdx.size());
        }
    }

    protected abstract R createRow(int rowIdx, Object[] values);

    public int size() {
        return srcDatas.getDatas().size();
    }

    /**
     * Removes all rows and value indexes.
     */
    public void clear() {
        srcDatas.clear();
    }

    /**
     * Takes the low-level code being balanced; nothing reads it back from the table, so it is not
     * kept.
     */
    public void setLLC(int llc) {
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public GridData getSrcDatas() {
        return srcDatas;
    }

    public Object getValue(String field, int rowIdx) {
        return srcDatas.getValue(rowIdx, field);
    }

    public void updateValue(String field, int rowIdx, Object value) {
        // Goes through a fresh row view, so the write also keeps the column's value index right.
        fetchRow(rowIdx).update(field, value);
    }

    /**
     * Writes the value and files the row under it in the column's index (as {@link #updateValue}).
     */
    public void updateIndexValue(String field, int rowIdx, Object value) {
        updateValue(field, rowIdx, value);
    }

    public void clearIndex(String field) {
        srcDatas.clearIndex(field);
    }

    public ColumnDatas getCol(String field) {
        return srcDatas.getCol(field);
    }

    public R fetchRow(int rowIdx) {
        // The row holds the stored array itself, so it stays attached until its array is replaced.
        return createRow(rowIdx, srcDatas.getDatas().get(rowIdx));
    }

    public List<R> fetchRow(List<Integer> rowIdxs) {
        List<R> rows = new ArrayList<>(rowIdxs.size());
        for (Integer rowIdx : rowIdxs) {
            rows.add(fetchRow(rowIdx));
        }
        return rows;
    }

    /**
     * Appends copies of rows laid out by this table's column index, and gives each row its new
     * row number.
     */
    public void fill(RowData... rows) {
        for (RowData row : rows) {
            Object[] values = row.getValues();
            // Short rows are padded with nulls, and longer ones keep their extra values. The row
            // gets the new row number but keeps its old array, so it stays detached from the
            // table.
            row.setRowIdx(srcDatas.add(Arrays.copyOf(values, Math.max(values.length, colIdx.size()))));
        }
    }
}
