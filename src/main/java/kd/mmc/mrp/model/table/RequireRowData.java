package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A requirement row with its balance state: the supply rows it occupies, whether it is balanced,
 * the quantity still required after a partial match, and the BOM row it was exploded from.
 */
public class RequireRowData extends RowData {

    /**
     * Row numbers in the supply table. occupy adds to this list and nothing here clears it, so a
     * clone starts with it empty.
     */
    private final List<Integer> occupys = new ArrayList<>();

    private boolean balanced;

    /**
     * Null until set, and a clone does not carry it over.
     */
    private BigDecimal newQrequireQty;

    private RowData bomRow;

    public RequireRowData(GridData srcDatas, int rowIdx, Map<String, Integer> colIdx, Object[] values) {
        super(srcDatas, rowIdx, colIdx, values);
    }

    /**
     * A detached copy that keeps the BOM row and starts unbalanced, with no occupied supply and no
     * new required quantity.
     */
    @Override
    public RequireRowData clone() {
        RequireRowData clone = new RequireRowData(srcDatas, getRowIdx(), colIdx, values.clone());
        // Only the BOM row goes over to the copy, so the copy can be balanced again on its own.
        clone.bomRow = bomRow;
        return clone;
    }

    public boolean isBalanced() {
        return balanced;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    /**
     * Numbers of the supply rows this requirement occupies (a live list).
     */
    public List<Integer> getOccupys() {
        return occupys;
    }

    public RowData getBomRow() {
        return bomRow;
    }

    public void setBomRow(RowData bomRow) {
        this.bomRow = bomRow;
    }

    public BigDecimal getNewQrequireQty() {
        return newQrequireQty;
    }

    public void setNewQrequireQty(BigDecimal newQrequireQty) {
        this.newQrequireQty = newQrequireQty;
    }
}
