package kd.mmc.mrp.model.table.res;

import java.util.Set;

import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.RowData;

/**
 * The BOM rows (parent material, child material, BOM id) used to explode requirements.
 */
public class BOMStructDataTable extends AbstractDataTable<RowData> {

    /**
     * @param cols extra columns after the standard ones
     */
    public BOMStructDataTable(Set<String> cols) {
        // BOM fields take the first positions, then the common and the extra columns.
        super(BOMField.values(), cols);
    }

    @Override
    protected RowData createRow(int rowIdx, Object[] values) {
        // Plain rows, since BOM rows carry no balance state.
        return new RowData(srcDatas, rowIdx, colIdx, values);
    }
}
