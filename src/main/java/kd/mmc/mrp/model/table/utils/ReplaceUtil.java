package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * Material replacement in the balance. A ReplaceStruct carries no replace materials in this node,
 * so a replace requirement is balanced on its own material's supplies.
 */
public class ReplaceUtil {

    /**
     * The supplies in replace order: as given, since the struct names no order.
     */
    public static List<Integer> sortByReplace(SupplymentDataTable supplyTbl, List<Integer> supplys, ReplaceStruct replaceStruct) {
        // Returns the caller's list itself, not a copy, so later changes to either show in both.
        return supplys;
    }

    /**
     * Balances a replace requirement on the supplies gathered in its occupations: keeps them in
     * order until it is covered (splitting the last), locks them and returns the requirement.
     */
    public static List<RequireRowData> replaceOp(List<RequireRowData> unFullRequires, SupplymentDataTable supplyTbl, RequireRowData require, IMRPEnvProvider ctx) {
        // The rows are copied before the requirement's occupations are cleared, so the clear
        // cannot empty the list passed to occupy.
        List<Integer> gathered = new ArrayList<>(require.getOccupys());
        require.getOccupys().clear();
        // The rows that occupy returns are locked under this requirement's row index.
        supplyTbl.lock(DataBalanceUtil.occupy(require, ctx, gathered, false), require.getRowIdx());
        // Always the one requirement, whether or not the supplies covered it.
        return Collections.singletonList(require);
    }

    /**
     * The ids of the replace materials noted on the requirement: none, as no struct names any.
     */
    public static Set<String> getReplaceMaterialCol(RequireRowData require) {
        return Collections.emptySet();
    }
}
