package kd.mmc.mrp.model.table.res;

import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * The requirement rows of a balance. Rows balanced in an earlier pass are locked: {@link #lockAll()}
 * locks every current row, rows appended afterwards are not locked.
 */
public class RequirementDataTable extends AbstractDataTable<RequireRowData> {

    private int lockedRows;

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
        lockedRows = 0;
    }

    public boolean isLock(int rowIdx) {
        return rowIdx < lockedRows;
    }

    public boolean noLock() {
        return lockedRows == 0;
    }

    public void lockAll() {
        lockedRows = size();
    }
}
