package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a table, each an {@code Object[]} laid out by the table's column index, and the value
 * indexes of its columns. An index is built on first use and kept right when rows are appended
 * through {@link #add} or changed through {@link RowData#update}; any other structural change of
 * the row list (add, remove, clear on {@link #getDatas()}) drops all indexes, to be built again.
 */
public class GridData {

    private final Grid datas = new Grid();

    private final Map<String, Integer> colIdx;

    private final Map<String, ColumnDatas> cols = new HashMap<>();

    /**
     * The row list's modCount at the point the indexes were last known to be right; any other
     * value means the list changed behind them.
     */
    private int syncedModCount;

    public GridData(Map<String, Integer> colIdx) {
        this.colIdx = colIdx;
    }

    public Grid getDatas() {
        return datas;
    }

    /**
     * The value of a column in a row; null for an unknown column or a row shorter than the column index.
     */
    public Object getValue(int rowIdx, String field) {
        Object[] row = datas.get(rowIdx);
        Integer i = colIdx.get(field);
        // A missing column or a short row reads as null; a row number out of range still throws.
        return i == null || i >= row.length ? null : row[i];
    }

    /**
     * The value index of a column, built on first use.
     */
    public ColumnDatas getCol(String field) {
        // Drops stale indexes first, so a column is never added next to outdated ones.
        sync();
        ColumnDatas col = cols.get(field);
        if (col == null) {
            col = new ColumnDatas();
            for (int i = 0; i < datas.size(); i++) {
                col.add(getValue(i, field), i);
            }
            cols.put(field, col);
        }
        return col;
    }

    /**
     * Appends a row and returns its number.
     */
    public int add(Object[] row) {
        // Sync before adding, otherwise taking syncedModCount after the add would hide an earlier
        // outside change.
        sync();
        datas.add(row);
        // The append is made by this class, so the indexes are updated below instead of being
        // dropped on the next sync.
        syncedModCount = datas.modCount();
        int rowIdx = datas.size() - 1;
        for (Map.Entry<String, ColumnDatas> col : cols.entrySet()) {
            col.getValue().add(getValue(rowIdx, col.getKey()), rowIdx);
        }
        return rowIdx;
    }

    public void clearIndex(String field) {
        cols.remove(field);
    }

    /**
     * Removes all rows and indexes.
     */
    public void clear() {
        datas.clear();
        cols.clear();
        // Taken after the clear, so the emptied list counts as in sync.
        syncedModCount = datas.modCount();
    }

    void reindex(String field, int rowIdx, Object oldValue, Object newValue) {
        sync();
        // Only an index that is already built is updated; an unbuilt one reads the new value when
        // it is built.
        ColumnDatas col = cols.get(field);
        if (col != null) {
            col.remove(oldValue, rowIdx);
            col.add(newValue, rowIdx);
        }
    }

    private void sync() {
        if (datas.modCount() != syncedModCount) {
            cols.clear();
            syncedModCount = datas.modCount();
        }
    }

    /**
     * The row list.
     */
    public static class Grid extends ArrayList<Object[]> {

        private static final long serialVersionUID = 1L;

        /**
         * Exposes ArrayList's protected modCount, which counts add, remove and clear but not set.
         * Replacing a row with set or editing its array in place therefore leaves the indexes as
         * they were.
         */
        private int modCount() {
            return modCount;
        }
    }
}
