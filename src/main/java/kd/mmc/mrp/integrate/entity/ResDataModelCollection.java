package kd.mmc.mrp.integrate.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * The resource data models of a run, asked whether a storage supply may serve a requirement.
 */
public class ResDataModelCollection {

    /**
     * The balance asks this only for storage supplies in a product substitute pass. The run
     * settings hold no storage scope (warehouse, location or org limits) per requirement org, so
     * nothing here can rule a storage supply out: every one matches.
     */
    public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc, Object[] supplyValues, boolean isCenterWarehouseCycle, PlanModel planModel, int supplyRowIdx, List<Object> out) {
        // None of the arguments is read and out gets nothing added, so callers learn nothing
        // beyond the match.
        return true;
    }
}
