package kd.mmc.mrp.model.table.res;

import java.util.BitSet;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The requirement rows of a balance. Rows already balanced are locked: {@link #lockAll()} locks every
 * current row (rows appended afterwards are not locked), {@link #lock(int)} one row.
 */
public class RequirementDataTable extends AbstractDataTable<RequireRowData> {

    /**
     * Bit n is set when row n is locked.
     */
    private final BitSet locked = new BitSet();

    /**
     * @param ctx  the run (the table keeps nothing of it)
     * @param cols extra columns after the standard ones
     */
    public RequirementDataTable(IMRPEnvProvider ctx, Set<String> cols) {
        super(RequireField.values(), cols);
    }

    @Override
    protected RequireRowData createRow(int rowIdx, Object[] values) {
        return new RequireRowData(srcDatas, rowIdx, colIdx, values);
    }

    /**
     * Removes all rows, value indexes and locks.
     */
    @Override
    public void clear() {
        super.clear();
        locked.clear();
    }

    public boolean isLock(int rowIdx) {
        // A row number past every set bit reads as unlocked.
        return locked.get(rowIdx);
    }

    public boolean noLock() {
        return locked.isEmpty();
    }

    public void lockAll() {
        // Sets bits 0 to size - 1. A row appended later lies outside that range.
        locked.set(0, size());
    }

    public void lock(int rowIdx) {
        locked.set(rowIdx);
    }
}
